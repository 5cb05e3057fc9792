package com.rallelio.app.mesh

/** One line of the routing log. */
data class LogEvent(val time: Long, val kind: LogKind, val text: String)

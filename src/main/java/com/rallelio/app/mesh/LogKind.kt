package com.rallelio.app.mesh

/** What a routing-log line is about. */
enum class LogKind { INFO, LINK, ROUTE, CLOUD }

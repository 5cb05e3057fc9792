package com.rallelio.app.sim

import com.rallelio.algorithms.Algorithm

/** One (v, algorithm) point of the scaling series. */
data class ScalePoint(val v: Int, val algorithm: Algorithm, val runtimeMs: Double, val transmissions: Long)

package com.rallelio.app.ui.components

import androidx.compose.ui.graphics.Color

/** A dot moving along the edge from one node to another. */
internal data class ActiveDot(
    val from: Int,
    val to: Int,
    val t: Float,           // 0..1 along the edge
    val color: Color,
    val big: Boolean = false,
)

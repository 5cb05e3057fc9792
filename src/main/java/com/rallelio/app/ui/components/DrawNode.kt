package com.rallelio.app.ui.components

import androidx.compose.ui.graphics.Color

/** A node to draw: position, color, optional label, radius and ring flag. */
internal data class DrawNode(
    val x: Float,
    val y: Float,
    val color: Color,
    val label: String? = null,
    val radius: Float = 10f,
    val ring: Boolean = false,
)

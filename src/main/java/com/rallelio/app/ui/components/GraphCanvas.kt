/*
 * Draws a graph on a Canvas from nodes placed by fractional x/y inside a padded area, edges given
 * as node-index pairs, highlighted edges and moving dots. The layers are drawn in a fixed order:
 * plain edges, highlighted edges, dots, then nodes and labels, so nodes always sit on top. Any
 * pair or dot whose index falls outside the node list is skipped rather than throwing.
 */
package com.rallelio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Rendu Canvas : arêtes + noeuds + dots animés. */
@Composable
internal fun GraphCanvas(
    modifier: Modifier,
    nodes: List<DrawNode>,
    edges: List<Pair<Int, Int>>,
    highlight: Set<Pair<Int, Int>> = emptySet(),
    highlightColor: Color = Color(0xFFFFB300),
    active: List<ActiveDot> = emptyList(),
    edgeColor: Color = Color(0xFFB0BEC5),
    labels: Boolean = true,
) {
    Canvas(modifier) {
        val pad = 14.dp.toPx()
        // Maps x or y of 0 to the padding and 1 to the size minus the padding; with width 300px
        // and pad 14px, x 0.5 gives 150px.
        fun pos(i: Int) = Offset(
            pad + nodes[i].x * (size.width - 2 * pad),
            pad + nodes[i].y * (size.height - 2 * pad),
        )

        // Arêtes de fond (fines)
        val ew = if (nodes.size > 300) 0.4.dp.toPx() else 1.dp.toPx()
        // Edges are thinned to 0.4dp once there are more than 300 nodes.
        edges.forEach { (a, b) ->
            if (a in nodes.indices && b in nodes.indices)
                drawLine(edgeColor, pos(a), pos(b), strokeWidth = ew)
        }

        // Arêtes mises en évidence
        highlight.forEach { (a, b) ->
            if (a in nodes.indices && b in nodes.indices)
                drawLine(highlightColor, pos(a), pos(b), strokeWidth = 3.5f.dp.toPx(), cap = StrokeCap.Round)
        }

        // Dots animés (indices hors bornes ignorés)
        active.forEach { d ->
            if (d.from !in nodes.indices || d.to !in nodes.indices) return@forEach
            val p1 = pos(d.from); val p2 = pos(d.to)
            // Linear interpolation between the two nodes: with p1 (0,0), p2 (100,40) and t 0.25
            // the dot sits at (25,10).
            val p = Offset(p1.x + (p2.x - p1.x) * d.t, p1.y + (p2.y - p1.y) * d.t)
            // A half-transparent trail runs from the source node to the dot's current point.
            drawLine(d.color.copy(alpha = 0.5f), p1, p,
                strokeWidth = if (d.big) 3f.dp.toPx() else 1.5f.dp.toPx())
            if (d.big) drawCircle(d.color.copy(alpha = 0.25f), 11.dp.toPx(), p)
            drawCircle(d.color, if (d.big) 6f.dp.toPx() else 2.5f.dp.toPx(), p)
        }

        // Noeuds
        nodes.forEachIndexed { i, n ->
            val c = pos(i)
            val r = n.radius.dp.toPx()
            drawCircle(n.color, r, c)
            // The ring is an outline 2dp beyond the filled circle.
            if (n.ring) drawCircle(Color.Black, r + 2.dp.toPx(), c, style = Stroke(1.5f.dp.toPx()))
            if (labels && n.label != null) {
                // The label baseline sits 13dp below the circle's bottom edge.
                drawLabel(n.label, c.x, c.y + r + 13.dp.toPx())
            }
        }
    }
}

/**
 * A new Paint is built on every call; the text is centred on x, and y is the baseline.
 */
private fun DrawScope.drawLabel(text: String, x: Float, y: Float) {
    val paint = android.graphics.Paint().apply {
        color = 0xFF444444.toInt()
        textSize = 11.sp.toPx()
        textAlign = android.graphics.Paint.Align.CENTER
        isAntiAlias = true
    }
    // DrawScope has no text call here, so the text goes through the native Android canvas.
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
}

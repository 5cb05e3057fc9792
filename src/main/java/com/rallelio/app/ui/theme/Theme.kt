/*
 * Defines the app's named colours, used directly for map and warning styling. RallelioTheme wraps
 * content in a light Material scheme built from a few of them.
 */
package com.rallelio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val sosRed = Color(0xFFD32F2F)
val gatewayGreen = Color(0xFF2E7D32)
val lowBatteryOrange = Color(0xFFEF6C00)
val meBlue = Color(0xFF1565C0)
val routeGold = Color(0xFFFFB300)
val navy = Color(0xFF102A43)
val paper = Color(0xFFF7F5F0)

@Composable
fun RallelioTheme(content: @Composable () -> Unit) {
    // Only these five roles are set. Every other scheme colour keeps the lightColorScheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = navy,
            secondary = meBlue,
            error = sosRed,
            background = paper,
            surface = Color.White,
        ),
        content = content,
    )
}

/*
 * Pairs a navigation route with the label and icon shown for it.
 */
package com.rallelio.app

import androidx.compose.ui.graphics.vector.ImageVector

data class Dest(val route: String, val label: String, val icon: ImageVector)

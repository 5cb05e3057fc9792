package com.rallelio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rallelio.app.ui.theme.sosRed

/** A red-tinted strip with a message and one action. */
@Composable
fun WarningBanner(message: String, action: String, onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFEBEE), RoundedCornerShape(10.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = sosRed, modifier = Modifier.weight(1f))
        TextButton(onClick = onAction) { Text(action, fontWeight = FontWeight.Bold) }
    }
}

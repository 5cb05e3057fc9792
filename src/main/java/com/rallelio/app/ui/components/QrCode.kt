/*
 * Encodes text into a QR bit matrix once per distinct text, then draws it centred on a white
 * square with black modules scaled to fit.
 */
package com.rallelio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** QR code (zxing-core) rendu en Canvas. */
@Composable
fun QrCode(text: String, modifier: Modifier) {
    val matrix = remember(text) {
        // If encoding fails, matrix is null and only the white background is drawn.
        runCatching {
            // A requested size of 0 by 0 lets the matrix keep its natural module size, with a
            // one-module margin.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull()
    }
    Canvas(modifier) {
        drawRect(Color.White)
        val bm = matrix ?: return@Canvas
        // Square cells: on a 200 by 150 canvas with 25 modules, cell is 6, ox is 25 and oy is 0.
        val cell = minOf(size.width / bm.width, size.height / bm.height)
        val ox = (size.width - bm.width * cell) / 2
        val oy = (size.height - bm.height * cell) / 2
        for (y in 0 until bm.height) for (x in 0 until bm.width) {
            if (bm.get(x, y)) drawRect(Color.Black,
                Offset(ox + x * cell, oy + y * cell), Size(cell + 0.5f, cell + 0.5f))
        }
    }
}

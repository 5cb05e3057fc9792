package com.rallelio.app.ui

import android.content.Context
import android.os.Environment
import java.io.File

/** Saves exported files in the app's Downloads folder. */
object Downloads {
    /** Writes [text] to [name]; returns the message to show: where it went, or why it did not. */
    fun saveText(context: Context, name: String, mime: String, text: String): String = try {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "Download")
        val file = File(dir.apply { mkdirs() }, name)
        file.writeText(text)
        "Saved $name ($mime) to ${file.absolutePath}"
    } catch (e: Exception) {
        "Could not save $name: ${e.message}"
    }
}

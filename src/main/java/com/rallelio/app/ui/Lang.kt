package com.rallelio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/** The app's language, "en" or "ta", provided by the main scaffold. */
val localLang = compositionLocalOf { "en" }

/** The screen text [en] in the current language: Tamil.strings' text for "ta", else [en] itself. */
@Composable
fun tr(en: String): String = if (localLang.current == "ta") Tamil.strings[en] ?: en else en

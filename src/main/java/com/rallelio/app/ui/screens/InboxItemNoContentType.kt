package com.rallelio.app.ui.screens

/**
 * Always returns null, so every item shares one content type.
 */
@Suppress("NOTHING_TO_INLINE", "UNUSED_PARAMETER")
internal inline fun InboxItemNoContentType(item: Any?): Any? = null

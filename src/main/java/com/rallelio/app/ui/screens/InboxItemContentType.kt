package com.rallelio.app.ui.screens

/**
 * Turns a per-item content-type function into an index lookup; out-of-range indexes throw.
 */
internal inline fun InboxItemContentType(crossinline contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }

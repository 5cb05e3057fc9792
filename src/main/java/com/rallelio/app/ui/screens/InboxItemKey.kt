package com.rallelio.app.ui.screens

/**
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
internal inline fun InboxItemKey(crossinline key: (Any?) -> Any, items: List<Any?>): (Int) -> Any =
    { index -> key(items[index]) }

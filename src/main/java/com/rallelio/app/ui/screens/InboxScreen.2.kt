package com.rallelio.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallelio.app.ui.MeshViewModel
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun InboxScreen(vm: MeshViewModel) {
    val inbox by vm.inbox.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Month names follow the device locale.
    val fmt = SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault())

    // Opens a URL in an external app; a failure is returned instead of thrown.
    fun open(url: String): Result<Unit> =
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (!state.hasInternet) {
            item { NoInternetBanner() }
        }
        if (settings.cloudEnabled) {
            item { CloudBanner(settings, vm, ctx) }
        }
        item { InboxHeader(inbox, settings) }
        // The header still renders for an empty inbox, with the placeholder below it.
        if (inbox.isEmpty()) {
            item { EmptyInbox() }
        }
        // Keys must be unique: a repeated msgId makes LazyColumn throw. Keying by id also keeps
        // each row's state when messages are added or reordered.
        items(inbox, key = { it.msgId }) { item ->
            InboxItem(item, ctx, fmt)
        }
    }
}

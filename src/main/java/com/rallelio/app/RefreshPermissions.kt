package com.rallelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.Permissions

/** Re-check permissions, bump the refresh counter and refresh the mesh flags. */
fun refreshPermissions(
    context: Context,
    meshVm: MeshViewModel,
    permsOk: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    permsOk.value = Permissions.allRequiredGranted(context)
    // The counter always changes, so readers recompose even when permsOk keeps its old value.
    refresh.value++
    meshVm.refreshFlags()
}

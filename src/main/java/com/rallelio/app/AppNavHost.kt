package com.rallelio.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.SimulatorViewModel
import com.rallelio.app.ui.screens.AboutScreen
import com.rallelio.app.ui.screens.ChatScreen
import com.rallelio.app.ui.screens.HomeScreen
import com.rallelio.app.ui.screens.ImpactScreen
import com.rallelio.app.ui.screens.InboxScreen
import com.rallelio.app.ui.screens.MessagesScreen
import com.rallelio.app.ui.screens.NetworkScreen
import com.rallelio.app.ui.screens.SettingsScreen
import com.rallelio.app.ui.screens.SimulatorScreen

/** The route a notification asks to open (its "route" extra), if any. */
fun routeFrom(intent: Intent?): String? = intent?.getStringExtra("route")

@Composable
fun AppNavHost(nav: NavHostController, meshVm: MeshViewModel, simVm: SimulatorViewModel) {
    val openChat = { id: String -> nav.navigate("chat/$id") }
    NavHost(nav, startDestination = "home") {
        composable("home") { HomeScreen(meshVm) }
        composable("messages") { MessagesScreen(meshVm, openChat) }
        composable("chat/{id}") { ChatScreen(meshVm, it.arguments?.getString("id").orEmpty()) }
        composable("network") { NetworkScreen(meshVm, openChat) }
        composable("inbox") { InboxScreen(meshVm) }
        composable("impact") { ImpactScreen(meshVm) }
        composable("simulator") { SimulatorScreen(simVm) }
        composable("settings") { SettingsScreen(meshVm) { nav.navigate("about") } }
        composable("about") { AboutScreen() }
    }
}

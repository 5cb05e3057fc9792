package com.rallelio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.rallelio.app.mesh.MeshService
import com.rallelio.app.ui.MeshViewModel
import com.rallelio.app.ui.Permissions
import com.rallelio.app.ui.SimulatorViewModel
import com.rallelio.app.ui.components.WarningBanner
import com.rallelio.app.ui.localLang
import com.rallelio.app.ui.screens.OnboardingScreen
import com.rallelio.app.ui.screens.PermissionScreen
import com.rallelio.app.ui.theme.RallelioTheme
import com.rallelio.app.ui.theme.navy
import com.rallelio.app.ui.theme.paper
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    private val meshVm: MeshViewModel by viewModels()
    private val simVm: SimulatorViewModel by viewModels()

    /** Route to open, cleared once it has been handled. */
    private val requestedRoute = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity (rotation) keeps its own back stack; the start intent's route was
        // handled when it first opened.
        if (savedInstanceState == null) requestedRoute.value = routeFrom(intent)
        // requestedRoute is read inside the content lambda, so a value set later by onNewIntent
        // recomposes Root. The callback clears it to null once navigation has happened.
        setContent { RallelioTheme { Root(meshVm, simVm, requestedRoute.value) { requestedRoute.value = null } } }
    }

    /** Picks up the route of an intent delivered to the running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of `intent` see this delivery rather than
        // the one the activity was first started with.
        setIntent(intent)
        requestedRoute.value = routeFrom(intent)
    }
}

/**
 * Gates: onboarding first, then permissions. Until the required permissions
 * are granted, show the permission screen; afterwards (or after the user
 * explicitly skips) show the main scaffold. Re-checks on resume so permission
 * changes made in system settings are picked up.
 */
@Composable
private fun Root(
    meshVm: MeshViewModel,
    simVm: SimulatorViewModel,
    requestedRoute: String?,
    onRouteHandled: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val permsOk = remember { mutableStateOf(Permissions.allRequiredGranted(context)) }
    var granted by permsOk
    var asked by rememberSaveable { mutableStateOf(false) }
    var skipped by rememberSaveable { mutableStateOf(false) }
    // Bumped so the permission screen re-reads the per-group grant state.
    val refreshState = remember { mutableStateOf(0) }
    var refresh by refreshState

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        asked = true
        granted = Permissions.allRequiredGranted(context)
        // The permission screen's per-group check reads refresh, so bumping it forces those checks
        // to run again with the new grant state.
        refresh++
    }

    // Re-check on every resume, e.g. when returning from system settings.
    LaunchedEffect(lifecycle) {
        // The block runs every time the lifecycle reaches RESUMED, not just once. This catches
        // grants or revocations made in system settings while the app was paused.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshPermissions(context, meshVm, permsOk, refreshState) }
    }

    // Start the mesh as soon as the required permissions are granted.
    LaunchedEffect(granted) {
        // This is keyed on granted, so it starts on first composition if already granted and again
        // whenever granted flips to true. It does not rerun while the value stays the same.
        if (granted) MeshService.start(context)
    }

    // Gate 1 — first run only: onboarding before anything else.
    val settings by meshVm.settings.collectAsStateWithLifecycle()
    // The effects above are registered before this early return, so permission re-checks and the
    // mesh start still happen while onboarding is showing.
    if (!settings.onboarded) {
        OnboardingScreen(
            settings = settings,
            onUpdate = { transform -> meshVm.updateSettings(transform) },
        )
        return
    }

    // Gate 2: permissions (required to start foreground mesh service)
    if (!granted && !skipped) {
        // Reading refresh inside the lambda ties each group check to that state, so incrementing
        // it recomposes the screen.
        PermissionScreen(
            groups = Permissions.groups(),
            grantedCheck = { group ->
                refresh
                Permissions.groupGranted(context, group)
            },
            askedOnce = asked,
            onRequest = { launcher.launch(Permissions.allRequested()) },
            onContinueLimited = { skipped = true },
        )
    } else {
        // The scaffold is reached either with permissions granted or after a skip. In the skip
        // case, meshEnabled is false and the banner's Fix action clears skipped, which returns to
        // the permission gate.
        MainScaffold(
            meshVm = meshVm,
            simVm = simVm,
            meshEnabled = granted,
            onFixPermissions = { skipped = false },
            requestedRoute = requestedRoute,
            onRouteHandled = onRouteHandled,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScaffold(
    meshVm: MeshViewModel,
    simVm: SimulatorViewModel,
    meshEnabled: Boolean,
    onFixPermissions: () -> Unit,
    requestedRoute: String?,
    onRouteHandled: () -> Unit,
) {
    val nav = rememberNavController()
    val settings by meshVm.settings.collectAsStateWithLifecycle()
    val toast by meshVm.toast.collectAsStateWithLifecycle()
    val state by meshVm.state.collectAsStateWithLifecycle()
    val lang = settings.lang
    val context = LocalContext.current

    // Surface mesh events as transient toasts.
    LaunchedEffect(toast) {
        // The toast is consumed after showing, so a recomposition with the same value does not
        // show it a second time.
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            meshVm.consumeToast()
        }
    }

    // Reactive bottom-nav slice: only the inbox entry is conditional on state.
    val gateway = settings.gatewayMode || state.isGateway()
    val dests = buildList {
        add(Dest("home", "Home", Icons.Filled.Home))
        add(Dest("messages", "Messages", Icons.Filled.Email))
        add(Dest("network", "Network", Icons.Filled.Share))
        if (gateway) add(Dest("inbox", "Inbox", Icons.Filled.Notifications))
        add(Dest("impact", "Impact", Icons.Filled.Insights))
    }
    // Top-bar titles per route.
    val titles = mapOf(
        "home" to "RalleLio",
        "messages" to "Messages",
        "network" to "Network map",
        "inbox" to "Gateway inbox",
        "simulator" to "Disaster simulator",
        "impact" to "Impact",
        "settings" to "Settings",
        "about" to "About",
    )
    val backStack by nav.currentBackStackEntryAsState()
    /**
     * Before the nav host has produced a back-stack entry this is null, so the bars default to the
     * Home styling and title.
     */
    val route = backStack?.destination?.route ?: "home"
    /**
     * Only chat routes carry an "id" argument, so this is null on every other screen.
     */
    val chatPeer = backStack?.arguments?.getString("id")

    // Sub-screens (chat/settings/about) are pushed on top of a tab and pop back with arrow-back.
    val isSubScreen = route.startsWith("chat") || route == "settings" || route == "about"

    val isHome = route == "home"
    // Action icon tint: white over the navy Home bar, otherwise onSurface.
    val iconTint = if (isHome) Color.White else MaterialTheme.colorScheme.onSurface

    // Status bar matches the navy Home bar with light icons there, and uses
    // the paper background with dark icons everywhere else.
    val activity = context as? Activity
    /**
     * SideEffect runs after each successful composition, so the window colours follow isHome on
     * every route change.
     */
    SideEffect {
        activity?.window?.let { win ->
            win.statusBarColor = (if (isHome) navy else paper).toArgb()
            // Light status bars means dark icons, which are needed on the paper background. The
            // navy Home bar gets light icons.
            WindowCompat.getInsetsController(win, win.decorView).isAppearanceLightStatusBars = !isHome
        }
    }

    // Tab-style navigation: pop to the start destination, saving and restoring tab state.
    fun go(target: String) {
        nav.navigate(target) {
            // Popping to the start destination with saveState keeps the back stack from growing on
            // every tab switch. It also keeps each tab's own stack so restoreState can bring it
            // back. launchSingleTop stops reselecting the current tab from pushing a duplicate.
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // Navigate to a requested route once, now that the graph exists.
    LaunchedEffect(requestedRoute) {
        // AppNavHost sets the graph that go() pops against when the scaffold lays out its content,
        // which can come after this effect starts, so it waits for the first back-stack entry.
        // Clearing the route afterwards re-keys the effect with null, which does nothing. It also
        // lets a later request for the same route trigger again.
        if (requestedRoute != null) {
            snapshotFlow { backStack }.first { it != null }
            go(requestedRoute)
            onRouteHandled()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (route.startsWith("chat")) {
                        // Conversation titled by the resolved peer nickname.
                        Text(meshVm.nameOf(chatPeer ?: ""))
                    } else {
                        // Any route missing from titles, including unknown ones, falls back to the
                        // app name.
                        Text(titles[route] ?: "RalleLio")
                    }
                },
                navigationIcon = {
                    if (isSubScreen) {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = { go("simulator") },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = iconTint),
                    ) {
                        Icon(
                            Icons.Filled.Science,
                            contentDescription = "Simulator",
                        )
                    }
                    IconButton(
                        onClick = { go("settings") },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = iconTint),
                    ) {
                        Icon(
                            Icons.Filled.Settings,
                            contentDescription = "Settings",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isHome) navy else MaterialTheme.colorScheme.background,
                    titleContentColor = iconTint,
                ),
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                // A tab is highlighted only when the current route equals its route exactly. On
                // chat, settings or about, no tab is selected.
                dests.forEach { dest ->
                    NavigationBarItem(
                        selected = route == dest.route,
                        onClick = { go(dest.route) },
                        icon = { Icon(dest.icon, null) },
                        label = { Text(dest.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            if (!meshEnabled) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    WarningBanner(
                        message = "Mesh is off: required permissions are missing.",
                        action = "Fix",
                        onAction = onFixPermissions,
                    )
                }
            }
            // Every screen in the nav host reads the selected language from localLang.
            CompositionLocalProvider(localLang provides lang) {
                AppNavHost(
                    nav = nav,
                    meshVm = meshVm,
                    simVm = simVm,
                )
            }
        }
    }
}

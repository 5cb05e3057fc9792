/*
 * Base class for Robolectric UI tests. launch prepares settings and permissions, then starts
 * MainActivity. The helpers wrap Compose test lookups, toasts, and polling waits that idle the UI
 * between checks. The @After hook closes the activity and stops the mesh, so no state from one
 * test's scenario carries into the next.
 */
package com.rallelio.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rallelio.app.data.Settings
import com.rallelio.app.mesh.LOCAL_SERVER
import com.rallelio.app.mesh.waitUntil
import com.rallelio.app.ui.Permissions
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app's own MainActivity, as a launcher or a notification would, on settings made beforehand. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: RalleLioApp get() = ApplicationProvider.getApplicationContext()

    /**
     * The default setup marks the app onboarded. setup receives settings already pointed at
     * LOCAL_SERVER, so a test can still override the server. Passing granted = false leaves every
     * permission ungranted.
     */
    fun launch(route: String? = null, granted: Boolean = true, setup: (Settings) -> Settings = { it.copy(onboarded = true) }): ActivityScenario<MainActivity> {
        // The view-model factory keeps the first Application it saw; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        app.settings.update { setup(it.copy(ntfyServer = LOCAL_SERVER)) }
        if (granted) shadowOf(app as Application).grantPermissions(*Permissions.allRequested())
        // The route extra selects the starting screen. A null route leaves it to MainActivity.
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("route", route))
            .also { scenario = it; compose.waitForIdle() }
    }

    /**
     * Expects exactly one scrollable node on screen. It scrolls that node until the text is shown,
     * then returns the node with that text.
     */
    fun scrollTo(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    fun SemanticsNodeInteractionsProvider.onAllNodesWithTextCount(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Lets pending UI work finish first, so a toast shown during that work is included.
     */
    fun toast(): String? { compose.waitForIdle(); return ShadowToast.getTextOfLatestToast()?.toString() }

    /**
     * Polls cond, letting the UI settle before each check, and fails after timeoutMs with `what`
     * as the description.
     */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) = waitUntil(what, timeoutMs) {
        compose.waitForIdle()
        cond()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The mesh belongs to the Application, so it is stopped explicitly as well as closing the
     * activity.
     */
    @After fun close() {
        scenario?.close()
        app.mesh.stop()
    }
}

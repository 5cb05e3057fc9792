/*
 * Exercises the shell around the tabs: first-run onboarding, the permission gate, the start
 * intent's route across activity recreation, and the Tamil language setting. Each test enters
 * through launch, either with a settings transform or with a route or granted flag, and checks
 * both what Compose shows and what settings or the mesh hold afterwards. launch { it } keeps the
 * stored settings unchanged, so onboarding has not been done and its first page appears.
 */
package com.rallelio.app

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTest() {
    @Test fun firstRunOnboardingStoresHouseholdAndRole() {
        launch { it }
        compose.onNodeWithText("About your household").assertIsDisplayed()
        compose.onNodeWithText("Your name").performTextReplacement("Asha")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Elderly").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Rescue carrier").performClick()
        compose.onNodeWithText("Start RalleLio").performClick()
        compose.onNodeWithText("SOS message").assertIsDisplayed()
        val s = app.settings.current
        // One tap on + leaves people at 2, Elderly sets elderly, and choosing Rescue carrier turns
        // carrierMode on while gatewayMode stays off.
        assertEquals(listOf(true, true, false, "Asha", 2, true), listOf(s.onboarded, s.carrierMode, s.gatewayMode, s.displayName, s.people, s.elderly))
    }

    @Test fun skippingThePermissionGateShowsMeshOffAndFixReturns() {
        val scenario = launch(granted = false)
        compose.onNodeWithText("Allow permissions").performClick()
        compose.waitForIdle()
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            // Every requested permission is answered with -1, the platform's denied value, so the
            // gate stays shut and offers the simulator-only way out.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        }
        compose.onNodeWithText("Continue without mesh (simulator only)").performClick()
        compose.onNodeWithText("Mesh is off: required permissions are missing.").assertIsDisplayed()
        compose.onNodeWithText("Fix").performClick()
        compose.onNodeWithText("Allow permissions").assertIsDisplayed()
        // Passing the gate without permissions must leave the mesh stopped, and Fix leads back to
        // the permission request.
        assertFalse(app.mesh.state.value.running)
    }

    @Test fun notificationRouteOpensItsTab() {
        val scenario = launch(route = "network")
        compose.onNodeWithText("Network map").assertIsDisplayed()
        compose.onNodeWithText("Routing log").assertExists()
        // A tab chosen afterwards survives a rotation; the start intent's route is not taken again.
        compose.onNodeWithText("Impact").performClick()
        scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("Network map").assertDoesNotExist()
        compose.onNodeWithContentDescription("Settings").performClick()
        // scrollTo brings the About entry into view before clicking; it must lead to the How it
        // works text.
        scrollTo("About RalleLio").performClick()
        compose.onNodeWithText("How it works").assertExists()
    }

    @Test fun tamilLanguageShowsTamilTexts() {
        launch { it.copy(onboarded = true, lang = "ta") }
        // With lang = ta and onboarding marked done, the home screen shows its Tamil texts.
        compose.onNodeWithText("SOS செய்தி").assertExists()
        compose.onNodeWithText("அனுப்ப அழுத்தவும்").assertExists()
        // The English caption must be gone, so the language replaces texts rather than adding to
        // them.
        compose.onNodeWithText("tap to send").assertDoesNotExist()
    }
}

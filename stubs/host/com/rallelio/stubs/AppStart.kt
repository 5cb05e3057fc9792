/* Stand-in for the Android host: Robolectric runs the app's own start (RalleLioApp, MainActivity, MeshService). */
package com.rallelio.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rallelio.app.MainActivity
import com.rallelio.app.RalleLioApp
import com.rallelio.app.mesh.MeshService
import com.rallelio.app.ui.Permissions
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would: the ntfy stand-in on this machine as its server, the permissions granted, then
 * MainActivity, which starts MeshService. Saves a picture of the screen under target/screens and prints its path.
 * Run by the README's start command; the test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test fun start() {
        val ntfy = NtfyServer()
        val app = ApplicationProvider.getApplicationContext<RalleLioApp>()
        app.settings.update { it.copy(ntfyServer = ntfy.url) }
        shadowOf(app as Application).grantPermissions(*Permissions.allRequested())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app as Application).nextStartedService?.let { Robolectric.buildService(MeshService::class.java, it).create() }
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File(System.getProperty("screens.dir") ?: "target/screens", "start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RalleLio started (mesh running: ${app.mesh.state.value.running}); screen saved to ${out.absolutePath}")
        app.mesh.stop()
        ntfy.stop()
    }
}

package com.zenvilix.honufondailer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric as the host creates ZenviLixDailerApp, the backend stand-in
 * and the blocker app's token provider run, MainActivity opens, and its screen goes to
 * target/start.png. Run with `mvn -B test -Dtest=StartApp`; not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test fun start() {
        Harness.backend()
        Harness.tokenProvider("start-token", "user@example.com", "free")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Harness.waitFor { true }
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is open; its screen is in target/start.png")
    }
}

/*
 * Drives a real engine on Robolectric's paused main looper. Idling advances the fake clock, so the
 * face's 33 ms frame loop runs as it would on the watch. Each snapshot is drawn straight into an
 * off-screen 450 by 450 bitmap.
 */
package com.valbelia.unknot.watch

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Does the watch's part: starts the face, lets it run, taps it and saves what it draws as
 * target/watchface-1.png and target/watchface-2.png. Run: mvn -B -ntp test -Dtest=UnknotWatchFaceExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnknotWatchFaceExample {
    @Test
    fun runTheFace() {
        val engine = Robolectric.setupService(UnknotWatchFaceService::class.java).onCreateEngine() as UnknotWatchFaceService.FaceEngine
        engine.onVisibilityChanged(true)
        // Three simulated seconds run about ninety frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        save(engine, "watchface-1.png")
        // The tap lands at the bitmap's centre, and the 400 ms after it let the bounce play before
        // the second snapshot.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 225, 225, 0, null, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        save(engine, "watchface-2.png")
        // Hiding removes the pending frame, so the loop stops with the test.
        engine.onVisibilityChanged(false)
    }

    private fun save(engine: UnknotWatchFaceService.FaceEngine, name: String) {
        val bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888)
        engine.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name")
    }
}

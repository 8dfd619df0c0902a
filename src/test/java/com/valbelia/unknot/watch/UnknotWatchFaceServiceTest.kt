/*
 * Checks the face engine against the shared controller. Frames advance the knot spring and the
 * mesh only while visible, taps alternately loosen and tighten the knot and change the material,
 * and one frame paints both knot and digits into a bitmap. Time moves only when the test idles the
 * main looper.
 */
package com.valbelia.unknot.watch

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnknotWatchFaceServiceTest {
    private val engine = Robolectric.setupService(UnknotWatchFaceService::class.java).onCreateEngine() as UnknotWatchFaceService.FaceEngine

    private fun runFrames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun framesMoveKnotAndMeshOnlyWhileVisible() {
        // Wander is off so the spring's target stays at 0 for the whole run.
        UnknotController.autonomousWanderEnabled = false
        UnknotController.knotSpring.snapTo(1f)
        UnknotController.setKnottedness(0f)
        val before = engine.mesh.vertexArray.copyOf()
        engine.onVisibilityChanged(true)
        runFrames(500)
        val value = UnknotController.knotSpring.value
        assertTrue(value < 0.9f)
        // The mesh follows the spring, so its vertices change too.
        assertFalse(before.contentEquals(engine.mesh.vertexArray))
        engine.onVisibilityChanged(false)
        runFrames(500)
        // No frames run while hidden, so the value stays exactly where it was.
        assertEquals(value, UnknotController.knotSpring.value, 0f)
    }

    @Test
    fun tapsSendKnotLooseThenTightAndChangeMaterial() {
        UnknotController.setKnottedness(1f)
        UnknotController.stepSimulation(1f)
        // A zero-length step reads the current material.
        val material = UnknotController.stepSimulation(0f)
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false)
        assertTrue(UnknotController.knotSpring.target <= 0.25f)
        assertNotEquals(material, UnknotController.stepSimulation(0f))
        engine.onCommand(WallpaperManager.COMMAND_TAP, 0, 0, 0, null, false)
        assertTrue(UnknotController.knotSpring.target >= 0.75f)
    }

    @Test
    fun drawPaintsKnotAndTime() {
        UnknotController.knotSpring.snapTo(1f)
        UnknotController.depthMode = DepthMode.INTERLEAVED_3D
        // Interleaved mode draws no panel, and NONE leaves out the dials, so only the knot and the
        // time paint.
        UnknotController.setComplicationPreset(ComplicationPresetMode.NONE)
        val bitmap = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888)
        engine.draw(Canvas(bitmap))
        fun count(rows: IntRange, test: (Int) -> Boolean) = rows.sumOf { y -> (0 until 450).count { x -> test(bitmap.getPixel(x, y)) } }
        assertTrue(count(0 until 170) { it != Color.BLACK } > 500) // the knot's upper loops
        // At 450 px the digits are 67.5 px high, with their baseline at 247.5, inside these rows.
        assertTrue(count(190 until 250) { it == Color.WHITE } > 500) // the digits
    }
}

/*
 * Sends the knottedness action as a real broadcast to the app's own package and checks what the
 * manifest receiver changes in the shared controller. Each test starts from the same known state,
 * because the controller outlives a single test.
 */
package com.valbelia.unknot.watch

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnknotEventReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetController() {
        UnknotController.setKnottedness(1f)
        UnknotController.currentFont = WatchFont.NOHEMI
        UnknotController.depthMode = DepthMode.INTERLEAVED_3D
        UnknotController.setComplicationPreset(ComplicationPresetMode.SIDE_SLOTS)
        UnknotController.autonomousWanderEnabled = true
    }

    private fun broadcast(extras: Intent.() -> Unit) {
        // Setting the package makes the broadcast explicit to this app, so it reaches the receiver
        // declared in the manifest.
        app.sendBroadcast(Intent(UnknotController.ACTION_SET_KNOTTEDNESS).setPackage(app.packageName).apply(extras))
        // Delivery is queued on the main looper; idling it runs the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun broadcastThroughManifestSetsEveryExtra() {
        broadcast {
            putExtra("knottedness", 0.2f)
            putExtra("impulse", -0.5f)
            // The font is given in lower case and still selects IOSEVKA, while the depth mode is
            // the enum's own name.
            putExtra("font", "iosevka")
            putExtra("depth_mode", "FOREGROUND_GLASS")
            putExtra("complications", "three_slots")
            putExtra("autonomous", false)
        }
        assertEquals(0.2f, UnknotController.knotSpring.target, 0f)
        assertEquals(-0.5f, UnknotController.knotSpring.velocity, 1e-6f)
        assertEquals(WatchFont.IOSEVKA, UnknotController.currentFont)
        assertEquals(DepthMode.FOREGROUND_GLASS, UnknotController.depthMode)
        assertEquals(ComplicationPresetMode.THREE_SLOTS, UnknotController.complicationMode)
        assertEquals(3, UnknotController.activeComplications.size)
        assertEquals(false, UnknotController.autonomousWanderEnabled)
    }

    @Test
    fun unknownFontAndMissingKnottednessLeaveStateAsItWas() {
        // Only an unknown font is sent, so the knottedness target and autonomy stay as reset and
        // the unknown font is ignored.
        broadcast { putExtra("font", "comic-sans") }
        assertEquals(1f, UnknotController.knotSpring.target, 0f)
        assertEquals(WatchFont.NOHEMI, UnknotController.currentFont)
        assertEquals(true, UnknotController.autonomousWanderEnabled)
    }
}

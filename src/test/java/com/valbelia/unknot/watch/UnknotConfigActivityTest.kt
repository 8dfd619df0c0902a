/*
 * Finds the settings screen the way a face picker does, from the face service's manifest meta-data
 * and an intent with the configuration category. It then clicks each button and checks both the
 * label and the controller's state. The controller is shared, so the test sets every setting
 * first.
 */
package com.valbelia.unknot.watch

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnknotConfigActivityTest {
    @Test
    fun faceSettingsOpenThroughManifestAndButtonsStepEachSetting() {
        UnknotController.currentFont = WatchFont.NOHEMI
        UnknotController.depthMode = DepthMode.INTERLEAVED_3D
        UnknotController.setComplicationPreset(ComplicationPresetMode.SIDE_SLOTS)

        // What the face picker does: read the face's configuration action and resolve it.
        val app = RuntimeEnvironment.getApplication()
        val face = ComponentName(app, UnknotWatchFaceService::class.java)
        // Without GET_META_DATA the returned metaData is null.
        val action = app.packageManager.getServiceInfo(face, PackageManager.GET_META_DATA)
            .metaData.getString("com.google.android.wearable.watchface.wearableConfigurationAction")
        val intent = Intent(action).addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION")
            .setPackage(app.packageName)
        // The activity is built from the resolved name, so a wrong manifest entry fails here.
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(resolved.name) as Class<Activity>, intent).setup().get()

        // The content frame's first child is the vertical list; its buttons come in the order
        // font, depth mode, complications.
        val list = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val (font, depth, complications) = List(3) { list.getChildAt(it) as Button }
        assertEquals("Font: Nohemi", font.text.toString())
        font.performClick()
        assertEquals("Font: Aeonik", font.text.toString())
        assertEquals(WatchFont.AEONIK, UnknotController.currentFont)
        depth.performClick()
        assertEquals("Depth mode: Foreground Glass", depth.text.toString())
        assertEquals(DepthMode.FOREGROUND_GLASS, UnknotController.depthMode)
        // Stepping on from side slots gives three slots, and that preset holds three active
        // complications.
        complications.performClick()
        assertEquals("Complications: 3 Slots (9, 3 & 6)", complications.text.toString())
        assertEquals(3, UnknotController.activeComplications.size)
    }
}

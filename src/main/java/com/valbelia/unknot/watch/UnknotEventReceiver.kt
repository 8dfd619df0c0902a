/*
 * Applies a knottedness broadcast to UnknotController. Intents with any other action are ignored.
 * Each extra is optional and handled on its own, so one intent can set several values at once.
 * Enum extras match names case-insensitively, and an unknown name leaves that setting unchanged.
 * The complications extra goes through setComplicationPreset, so the slot list is rebuilt along
 * with the mode.
 */
package com.valbelia.unknot.watch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UnknotEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != UnknotController.ACTION_SET_KNOTTEDNESS) return
        
        if (intent.hasExtra("knottedness")) {
            val target = intent.getFloatExtra("knottedness", 1.0f)
            val impulse = intent.getFloatExtra("impulse", 0.0f)
            UnknotController.setKnottedness(target, impulse)
        }
        
        intent.getStringExtra("font")?.let { fontName ->
            WatchFont.entries.find { it.name.equals(fontName, ignoreCase = true) }?.let {
                UnknotController.currentFont = it
            }
        }
        
        intent.getStringExtra("depth_mode")?.let { modeName ->
            DepthMode.entries.find { it.name.equals(modeName, ignoreCase = true) }?.let {
                UnknotController.depthMode = it
            }
        }
        
        intent.getStringExtra("complications")?.let { presetName ->
            ComplicationPresetMode.entries.find { it.name.equals(presetName, ignoreCase = true) }?.let {
                UnknotController.setComplicationPreset(it)
            }
        }
        
        if (intent.hasExtra("autonomous")) {
            // This line runs only when the extra is present, so a missing extra leaves wander as
            // it was.
            UnknotController.autonomousWanderEnabled = intent.getBooleanExtra("autonomous", true)
        }
    }
}

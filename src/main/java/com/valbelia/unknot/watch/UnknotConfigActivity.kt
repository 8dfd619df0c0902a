package com.valbelia.unknot.watch

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

/**
 * The face's settings screen: one button each for the font, the depth mode and the complication
 * layout, showing the current value and stepping to the next on a click.
 */
class UnknotConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun addSetting(label: String, current: String, step: () -> String) {
            val button = Button(this)
            button.text = "$label: $current"
            button.setOnClickListener { button.text = "$label: ${step()}" }
            list.addView(button)
        }
        addSetting("Font", UnknotController.currentFont.displayName) { UnknotController.cycleFont().displayName }
        addSetting("Depth mode", UnknotController.depthMode.displayName) { UnknotController.toggleDepthMode().displayName }
        addSetting("Complications", UnknotController.complicationMode.displayName) {
            UnknotController.complicationMode.next().also(UnknotController::setComplicationPreset).displayName
        }
        setContentView(list)
    }
}

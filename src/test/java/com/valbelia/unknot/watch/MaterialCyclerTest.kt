/*
 * Checks that the cycler blends from the first preset to the second over its transition time and
 * then starts another, and that a negative preset index wraps to the last.
 */
package com.valbelia.unknot.watch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class MaterialCyclerTest {
    @Test
    fun blendsToNextPresetOverDurationThenPicksAnother() {
        val cycler = MaterialCycler()
        val half = cycler.transitionDurationSec / 2
        val (first, second) = cycler.presets
        // Halfway through, the result already carries the next preset's name, while its colours
        // are the mean of both presets.
        val mid = cycler.update(half)
        assertEquals(second.name, mid.name)
        assertEquals((first.baseR + second.baseR) / 2, mid.baseR, 1e-4f)
        assertEquals(second, cycler.update(half))
        assertNotEquals(second.name, cycler.update(half).name)
    }

    @Test
    fun negativeIndexWraps() {
        val cycler = MaterialCycler()
        cycler.selectNextPreset(-1)
        assertEquals(cycler.presets.last(), cycler.update(cycler.transitionDurationSec))
    }
}

/*
 * Checks that autonomous wander keeps a set target until its interval has passed and then moves to
 * one of the knottedness stages, and that it changes nothing while disabled.
 */
package com.valbelia.unknot.watch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnknotControllerTest {
    /**
     * Ten steps of 0.1 s for each simulated second.
     */
    private fun runFor(seconds: Int) = repeat(seconds * 10) { UnknotController.stepSimulation(0.1f) }

    @Test
    fun wanderPicksNewStageOnlyAfterItsInterval() {
        UnknotController.autonomousWanderEnabled = true
        UnknotController.setKnottedness(0.4f)
        runFor(4) // intervals are at least 4.2 s
        assertEquals(0.4f, UnknotController.knotSpring.target, 0f)
        runFor(4) // and at most 7.7 s
        assertTrue(UnknotController.knotSpring.target in listOf(0f, 0.28f, 0.55f, 0.82f, 1f))
    }

    @Test
    fun disabledWanderKeepsTarget() {
        UnknotController.autonomousWanderEnabled = false
        UnknotController.setKnottedness(0.4f)
        runFor(10)
        assertEquals(0.4f, UnknotController.knotSpring.target, 0f)
    }
}

/*
 * Checks that a spring settles on its target, and that a push past 0 or 1 is reflected back into
 * that range.
 */
package com.valbelia.unknot.watch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpringPhysicsTest {
    @Test
    fun settlesOnTarget() {
        val spring = SpringPhysics(initialValue = 0f)
        spring.setTarget(0.7f)
        // 300 steps of 1/60 s simulate five seconds.
        repeat(300) { spring.update(1f / 60) }
        assertTrue(spring.isSettled())
        assertEquals(0.7f, spring.value, 0.002f)
    }

    @Test
    fun pushPastEitherEndBouncesBackInside() {
        for (impulse in floatArrayOf(-20f, 20f)) {
            val spring = SpringPhysics(initialValue = 0.5f)
            spring.addImpulse(impulse)
            spring.update(0.1f)
            assertTrue(spring.value in 0f..1f)
            assertTrue(spring.velocity * impulse < 0) // reversed at the wall
        }
    }
}

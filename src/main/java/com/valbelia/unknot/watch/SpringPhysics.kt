package com.valbelia.unknot.watch

import kotlin.math.abs
import kotlin.math.sqrt

class SpringPhysics(
    initialValue: Float = 0f,
    var stiffness: Float = 16.0f,      // Stiffness of the spring
    var dampingRatio: Float = 0.46f    // under-damped (0 < ratio < 1) creates bouncing/overshoot past the target
) {
    /**
     * value and target stay within 0..1; velocity is never clamped.
     */
    var value: Float = initialValue.coerceIn(0f, 1f)
        private set
    var target: Float = initialValue.coerceIn(0f, 1f)
        private set
    var velocity: Float = 0f
        private set

    fun setTarget(newTarget: Float, velocityImpulse: Float = 0.0f) {
        target = newTarget.coerceIn(0f, 1f)
        velocity += velocityImpulse
    }

    fun addImpulse(impulse: Float) {
        velocity += impulse
    }

    fun snapTo(newValue: Float) {
        value = newValue.coerceIn(0f, 1f)
        target = value
        velocity = 0f
    }

    fun update(dtSeconds: Float): Float {
        // Semi-implicit Euler integration
        val dt = dtSeconds.coerceIn(0f, 0.1f) // Clamp delta-time to at most 0.1 s
        if (dt <= 0f) return value
        
        // Four sub-steps per update for stability
        val subSteps = 4
        val h = dt / subSteps

        repeat(subSteps) {
            val displacement = value - target
            // F = -k*x - c*v
            // Spring stiffness k = stiffness
            // Damping c = 2 * dampingRatio * sqrt(k)
            val damping = dampingRatio * 2f * sqrt(stiffness)
            val acceleration = -stiffness * displacement - damping * velocity
            
            // Velocity is updated first, so the position step uses the new velocity.
            velocity += acceleration * h
            value += velocity * h
            
            // Bounce off the 0.0 and 1.0 boundaries
            if (value < 0.0f) {
                // Reflects the overshoot at 35% and keeps 48% of the reversed velocity, e.g. -0.2
                // becomes 0.07.
                value = -value * 0.35f
                velocity = -velocity * 0.48f
            } else if (value > 1.0f) {
                value = 1.0f - (value - 1.0f) * 0.35f
                velocity = -velocity * 0.48f
            }
        }

        return value
    }

    /**
     * Check if the spring has settled near the target.
     */
    fun isSettled(epsilon: Float = 0.0015f): Boolean {
        return abs(value - target) < epsilon && abs(velocity) < epsilon
    }
}

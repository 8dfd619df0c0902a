/*
 * A single shared object holds the watch face's animation and display state: a knot spring, two
 * tilt springs, a material cycler, and volatile settings for font, depth, complications and
 * autonomous wander. Callers change the knot target through setKnottedness or triggerTapBounce,
 * and the settings through setters, cycleFont, toggleDepthMode or setComplicationPreset.
 * stepSimulation advances every spring and the cycler by one time step and returns the material
 * state. While wander is enabled, stepSimulation also picks a new knottedness stage after a
 * randomized interval. Explicit sets and taps restart that interval. The wander timer, the
 * interval and rng are shared by stepSimulation and those calls.
 */
package com.valbelia.unknot.watch

import kotlin.random.Random

object UnknotController {
    const val ACTION_SET_KNOTTEDNESS = "com.valbelia.unknot.ACTION_SET_KNOTTEDNESS"

    // Complication slot definitions
    const val SLOT_LEFT_ID = 101
    const val SLOT_RIGHT_ID = 102
    const val SLOT_BOTTOM_ID = 103

    /**
     * Starts fully knotted at 1, matching the mesh's initial updateMorph(1.0f). setKnottedness and
     * stepSimulation give targets in 0..1; triggerTapBounce draws its target from two bands within
     * 0..1.
     */
    val knotSpring = SpringPhysics(initialValue = 1f, stiffness = 15f, dampingRatio = 0.44f)
    
    // Tilt springs, kicked on tap
    val tiltSpringX = SpringPhysics(initialValue = 0.5f, stiffness = 22f, dampingRatio = 0.55f)
    val tiltSpringY = SpringPhysics(initialValue = 0.5f, stiffness = 22f, dampingRatio = 0.55f)

    val materialCycler = MaterialCycler()

    @Volatile var currentFont: WatchFont = WatchFont.NOHEMI
    @Volatile var depthMode: DepthMode = DepthMode.INTERLEAVED_3D
    @Volatile var complicationMode: ComplicationPresetMode = ComplicationPresetMode.SIDE_SLOTS
    @Volatile var autonomousWanderEnabled: Boolean = true
    
    /**
     * Starts as the SIDE_SLOTS preset to match complicationMode; setComplicationPreset keeps the
     * two in step.
     */
    @Volatile var activeComplications: List<ComplicationVisualData> = defaultComplications(ComplicationPresetMode.SIDE_SLOTS)

    private var wanderTimerSec = 0f
    private var nextWanderIntervalSec = 4.8f
    /**
     * The fixed seed makes the sequence of tap and wander choices repeat after each process start.
     */
    private val rng = Random(101L)

    /**
     * NONE gives an empty list, THREE_SLOTS adds the bottom slot, and any other mode gives only
     * the left and right slots. The left and right slots mirror about 0.5 (0.145 and 0.855). A new
     * list is built on every call.
     */
    fun defaultComplications(mode: ComplicationPresetMode): List<ComplicationVisualData> {
        if (mode == ComplicationPresetMode.NONE) return emptyList()
        
        val defaults = mutableListOf(
            // Left slot
            ComplicationVisualData(
                id = SLOT_LEFT_ID,
                enabled = true,
                valueText = "72",
                labelText = "BPM",
                progress = 0.62f,
                normalizedX = 0.145f,
                normalizedY = 0.5f,
                normalizedRadius = 0.11f
            ),
            // Right slot
            ComplicationVisualData(
                id = SLOT_RIGHT_ID,
                enabled = true,
                valueText = "84%",
                labelText = "BAT",
                progress = 0.84f,
                normalizedX = 0.855f,
                normalizedY = 0.5f,
                normalizedRadius = 0.11f
            )
        )
        
        if (mode == ComplicationPresetMode.THREE_SLOTS) {
            defaults.add(
                // Bottom slot
                ComplicationVisualData(
                    id = SLOT_BOTTOM_ID,
                    enabled = true,
                    valueText = "6.4K",
                    labelText = "STEPS",
                    progress = 0.64f,
                    normalizedX = 0.5f,
                    normalizedY = 0.875f,
                    normalizedRadius = 0.095f
                )
            )
        }
        
        return defaults
    }

    fun setComplicationPreset(mode: ComplicationPresetMode) {
        complicationMode = mode
        activeComplications = defaultComplications(mode)
    }

    /**
     * Out-of-range targets are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0. Resetting the
     * timer delays the next autonomous wander by a full interval.
     */
    fun setKnottedness(target: Float, impulse: Float = 0f) {
        knotSpring.setTarget(target.coerceIn(0f, 1f), impulse)
        wanderTimerSec = 0f // Reset wander timer when set explicitly
    }

    fun triggerTapBounce() {
        // Flips between bands based on the current target. For example, a target of 0.82 moves
        // into [0, 0.25), and a target of 0.28 moves into [0.75, 1.0).
        val nextTarget = if (knotSpring.target > 0.55f) {
            // Push the knot loose
            rng.nextFloat() * 0.25f
        } else {
            // Push it back tight
            0.75f + rng.nextFloat() * 0.25f
        }
        // Add a strong impulse toward the new target
        val impulse = if (nextTarget > knotSpring.value) 1.35f else -1.35f
        // The impulse sign compares the new target with the spring's current value, not its old
        // target, so the kick always points toward where the knot must go.
        knotSpring.setTarget(nextTarget, impulse)
        
        // Randomly bounce tilt springs as well
        tiltSpringX.addImpulse((rng.nextFloat() - 0.5f) * 1.6f)
        // Each tilt kick is uniform in [-0.8, 0.8).
        tiltSpringY.addImpulse((rng.nextFloat() - 0.5f) * 1.6f)
        
        // Change surface palette/finish when user explicitly taps
        materialCycler.selectNextPreset()
        // Keeps the autonomous wander from overriding the tap right away.
        wanderTimerSec = 0f
    }

    /**
     * Wraps from the last font back to the first through WatchFont.next.
     */
    fun cycleFont(): WatchFont {
        currentFont = currentFont.next()
        return currentFont
    }

    fun toggleDepthMode(): DepthMode {
        depthMode = depthMode.next()
        return depthMode
    }

    /**
     * Update simulations and return the current material state for rendering.
     */
    fun stepSimulation(dtSeconds: Float): WatchMaterialState {
        // When wander is disabled, the timer keeps its value instead of resetting, so re-enabling
        // it resumes the count.
        if (autonomousWanderEnabled) {
            wanderTimerSec += dtSeconds
            // The first wander comes after 4.8 s. Later intervals are drawn from [4.2, 7.7).
            if (wanderTimerSec >= nextWanderIntervalSec) {
                wanderTimerSec = 0f
                // 4.2 - 7.7 seconds randomized interval
                nextWanderIntervalSec = 4.2f + rng.nextFloat() * 3.5f
                
                // Pick one of the fixed knottedness stages
                val wanderStages = floatArrayOf(0.0f, 0.28f, 0.55f, 0.82f, 1.0f)
                // Each of the five stages is equally likely, and the current stage can be picked
                // again, which gives a near-zero impulse.
                val nextTarget = wanderStages[rng.nextInt(wanderStages.size)]
                
                // Impulse proportional to the distance to the new target
                val impulse = (nextTarget - knotSpring.value) * 0.85f
                // For example, with value 0.2 and target 0.82, the impulse is (0.82 - 0.2) * 0.85
                // = 0.527.
                knotSpring.setTarget(nextTarget, impulse)
            }
        }

        // The springs step after any new wander target is set, so the new target acts in this same
        // frame.
        knotSpring.update(dtSeconds)
        tiltSpringX.update(dtSeconds)
        tiltSpringY.update(dtSeconds)
        
        return materialCycler.update(dtSeconds)
    }
}

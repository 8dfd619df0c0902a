/*
 * Blends a watch material between a fixed list of seven presets over time and returns the blended
 * state each frame. The caller invokes update with the frame's elapsed seconds. Each call advances
 * a shared 0..1 progress, eases it with smoothstep, and lerps every numeric field from the source
 * preset to the destination preset. When progress reaches 1, a new destination is picked at
 * random, or by index through selectNextPreset, and the old destination becomes the new source.
 */
package com.valbelia.unknot.watch

import kotlin.random.Random

/**
 * A fixed seed makes the random order of presets the same on every run with that seed.
 */
class MaterialCycler(seed: Long = 42L) {
    private val rng = Random(seed)
    
    /**
     * Indices into this list are what selectNextPreset takes, so reordering it changes which
     * preset an index selects.
     */
    val presets = listOf(
        WatchMaterialState(
            name = "Liquid Chrome",
            baseR = 0.92f, baseG = 0.95f, baseB = 0.99f,
            accentR = 0.35f, accentG = 0.72f, accentB = 0.98f,
            metalness = 0.96f, roughness = 0.08f, iridescence = 0.15f, clearcoat = 0.4f, uvPulse = 0.0f,
            lightAzimuthRad = 0.72f, lightElevationRad = 0.95f
        ),
        WatchMaterialState(
            name = "24K Satin Gold",
            baseR = 0.98f, baseG = 0.74f, baseB = 0.08f,
            accentR = 0.85f, accentG = 0.38f, accentB = 0.05f,
            metalness = 0.86f, roughness = 0.18f, iridescence = 0.08f, clearcoat = 0.25f, uvPulse = 0.0f,
            lightAzimuthRad = 1.15f, lightElevationRad = 0.82f
        ),
        WatchMaterialState(
            name = "Anodized Damascus",
            baseR = 0.68f, baseG = 0.34f, baseB = 0.98f,
            accentR = 0.02f, accentG = 0.92f, accentB = 0.84f,
            metalness = 0.82f, roughness = 0.19f, iridescence = 1.0f, clearcoat = 0.55f, uvPulse = 0.2f,
            lightAzimuthRad = 0.95f, lightElevationRad = 0.78f
        ),
        WatchMaterialState(
            name = "Imperial Jade",
            baseR = 0.08f, baseG = 0.78f, baseB = 0.54f,
            accentR = 0.42f, accentG = 0.95f, accentB = 0.74f,
            metalness = 0.12f, roughness = 0.22f, iridescence = 0.15f, clearcoat = 0.75f, uvPulse = 0.0f,
            lightAzimuthRad = 0.52f, lightElevationRad = 1.05f
        ),
        WatchMaterialState(
            name = "Borosilicate Crystal",
            baseR = 0.72f, baseG = 0.91f, baseB = 1.0f,
            accentR = 0.22f, accentG = 0.68f, accentB = 0.98f,
            metalness = 0.15f, roughness = 0.09f, iridescence = 0.65f, clearcoat = 0.95f, uvPulse = 0.12f,
            lightAzimuthRad = 1.35f, lightElevationRad = 0.88f
        ),
        WatchMaterialState(
            name = "Burnished Copper",
            baseR = 0.96f, baseG = 0.45f, baseB = 0.12f,
            accentR = 0.99f, accentG = 0.75f, accentB = 0.38f,
            metalness = 0.85f, roughness = 0.16f, iridescence = 0.22f, clearcoat = 0.3f, uvPulse = 0.0f,
            lightAzimuthRad = 0.85f, lightElevationRad = 0.74f
        ),
        WatchMaterialState(
            name = "Topological UV Flow",
            baseR = 0.0f, baseG = 0.96f, baseB = 0.83f,
            accentR = 0.96f, accentG = 0.25f, accentB = 0.48f,
            metalness = 0.45f, roughness = 0.2f, iridescence = 0.75f, clearcoat = 0.6f, uvPulse = 1.0f,
            lightAzimuthRad = 0.65f, lightElevationRad = 0.92f
        )
    )

    /**
     * The first transition runs from Liquid Chrome (0) to 24K Satin Gold (1).
     */
    private var fromIndex = 0
    private var toIndex = 1
    /**
     * This is the fraction of the current transition completed; update compares it against 1.
     */
    private var transitionProgress = 0.0f
    /**
     * Progress grows by dt divided by this value, so a 1/60 s frame adds about 0.0022 and a full
     * blend takes 7.5 s.
     */
    var transitionDurationSec = 7.5f

    fun selectNextPreset(specificIndex: Int? = null) {
        // The old destination becomes the source, so the new blend starts from the colours the
        // last one ended on.
        fromIndex = toIndex
        toIndex = if (specificIndex != null) {
            // mod keeps the index in range even when negative: -1 gives 6 and 9 gives 2.
            specificIndex.mod(presets.size)
        } else {
            // Select a random preset other than the one being transitioned from
            val candidates = presets.indices.filter { it != fromIndex }
            // The source is excluded, leaving six choices, so two random picks in a row never
            // repeat a preset.
            candidates[rng.nextInt(candidates.size)]
        }
        transitionProgress = 0.0f
    }

    fun update(dtSeconds: Float): WatchMaterialState {
        transitionProgress += dtSeconds / transitionDurationSec
        // Progress past 1 is discarded; the finishing frame renders t = 0 of the next blend, which
        // equals the preset just reached.
        if (transitionProgress >= 1.0f) {
            selectNextPreset()
        }
        
        // For example, progress 0.25 eases to 0.15625 and 0.5 stays 0.5.
        val t = smoothstep(transitionProgress.coerceIn(0f, 1f))
        val a = presets[fromIndex]
        val b = presets[toIndex]
        
        return WatchMaterialState(
            name = if (t < 0.5f) a.name else b.name,
            baseR = lerp(a.baseR, b.baseR, t),
            baseG = lerp(a.baseG, b.baseG, t),
            baseB = lerp(a.baseB, b.baseB, t),
            accentR = lerp(a.accentR, b.accentR, t),
            accentG = lerp(a.accentG, b.accentG, t),
            accentB = lerp(a.accentB, b.accentB, t),
            metalness = lerp(a.metalness, b.metalness, t),
            roughness = lerp(a.roughness, b.roughness, t),
            iridescence = lerp(a.iridescence, b.iridescence, t),
            clearcoat = lerp(a.clearcoat, b.clearcoat, t),
            uvPulse = lerp(a.uvPulse, b.uvPulse, t),
            lightAzimuthRad = lerp(a.lightAzimuthRad, b.lightAzimuthRad, t),
            lightElevationRad = lerp(a.lightElevationRad, b.lightElevationRad, t)
        )
    }

    /**
     * Maps 0 to 0 and 1 to 1 with zero slope at both ends, so each blend starts and stops gently.
     */
    private fun smoothstep(x: Float): Float = x * x * (3f - 2f * x)

    /**
     * At t = 0.5, Chrome baseR 0.92 and Gold baseR 0.98 give 0.95.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}

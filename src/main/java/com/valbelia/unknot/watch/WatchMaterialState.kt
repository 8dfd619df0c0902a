package com.valbelia.unknot.watch

/**
 * One surface finish of the knot: colours in 0..1, shading weights in 0..1, light angles in radians.
 */
data class WatchMaterialState(
    val name: String,
    val baseR: Float,
    val baseG: Float,
    val baseB: Float,
    val accentR: Float,
    val accentG: Float,
    val accentB: Float,
    val metalness: Float,
    val roughness: Float,
    val iridescence: Float,
    val clearcoat: Float,
    val uvPulse: Float,
    val lightAzimuthRad: Float,
    val lightElevationRad: Float
)

package com.valbelia.unknot.watch

/**
 * Immutable state representing a single complication widget's active mapped telemetry.
 */
data class ComplicationVisualData(
    val slotId: Int,
    val enabled: Boolean,
    val primaryText: String,
    val secondaryLabel: String,
    val rangedProgress: Float = -1f, // 0.0 to 1.0 filling arc, or -1 if unused
    val centerX: Float,
    val centerY: Float,
    val radiusNorm: Float = 0.115f // Normalized radius of the dial
)

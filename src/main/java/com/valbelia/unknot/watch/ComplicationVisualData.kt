package com.valbelia.unknot.watch

/**
 * Immutable state representing a single complication widget's active mapped telemetry.
 */
data class ComplicationVisualData(
    val id: Int,
    val enabled: Boolean,
    val valueText: String,
    val labelText: String,
    val progress: Float = -1f, // 0.0 to 1.0 filling arc, or -1 if unused
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedRadius: Float = 0.115f // Normalized radius of the dial
)

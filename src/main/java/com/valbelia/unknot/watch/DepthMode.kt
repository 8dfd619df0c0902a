package com.valbelia.unknot.watch

/**
 * Controls which 3D/glass layout tier is active.
 */
enum class DepthMode(val displayName: String) {
    INTERLEAVED_3D("3D Interleaved"),
    FOREGROUND_GLASS("Foreground Glass");

    /**
     * Toggles between the two modes, so two calls return the original.
     */
    fun next(): DepthMode = when (this) {
        INTERLEAVED_3D  -> FOREGROUND_GLASS
        FOREGROUND_GLASS -> INTERLEAVED_3D
    }
}

/*
 * Defines three complication layouts with display labels; next() steps NONE, SIDE_SLOTS,
 * THREE_SLOTS, then wraps back to NONE.
 */
package com.valbelia.unknot.watch

/**
 * Preset complication layout modes.
 */
enum class ComplicationPresetMode(val displayName: String) {
    NONE("None (Minimalist)"),
    SIDE_SLOTS("Side Slots (9 & 3)"),
    THREE_SLOTS("3 Slots (9, 3 & 6)");

    fun next(): ComplicationPresetMode = when (this) {
        NONE -> SIDE_SLOTS
        SIDE_SLOTS -> THREE_SLOTS
        THREE_SLOTS -> NONE
    }
}

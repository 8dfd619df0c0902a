/*
 * Lists the selectable fonts with asset paths and display names. next cycles through them in
 * declaration order, wrapping from last to first.
 */
package com.valbelia.unknot.watch

enum class WatchFont(val assetPath: String, val displayName: String) {
    NOHEMI("fonts/Nohemi-SemiBold.otf", "Nohemi"),
    AEONIK("fonts/Aeonik-Bold.ttf", "Aeonik"),
    IOSEVKA("fonts/Iosevka-SemiBold.ttf", "Iosevka");

    fun next(): WatchFont {
        return entries[(ordinal + 1) % entries.size]
    }
}

package com.selbevex.bavoice.ui.theme

/**
 * The theme's colour mode; [value] is what LocalColorMode carries (see isAppInDarkTheme).
 */
enum class ColorMode(val value: Int) {
    SYSTEM(0),
    LIGHT(1),
    DARK(2),
    MONET_SYSTEM(3),
    MONET_LIGHT(4),
    MONET_DARK(5),
    DARK_AMOLED(6);

    fun isDark(): Boolean = this == DARK || this == MONET_DARK || this == DARK_AMOLED

    fun isSystem(): Boolean = this == SYSTEM || this == MONET_SYSTEM
}

/*
 * Names the selectable app colour schemes, including wallpaper and custom options.
 */
package com.selbevex.bavoice.data

enum class AppColorPreset {
    Classic,
    FollowWallpaper,
    Purple,
    Blue,
    Green,
    Orange,
    Pink,
    Custom,
}

/*
 * Theme choice stored by name in AppPreferences, which defaults to System.
 */
package com.selbevex.bavoice.data

enum class AppThemeMode {
    System,
    Light,
    Dark
}

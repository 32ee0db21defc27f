/*
 * Names the two access modes and parses a stored name back into one.
 */
package com.selbevex.bavoice.qq

enum class QqVoiceAccessMode {
    Saf,

    Shizuku,
    ;

    companion object {
        fun fromStored(value: String?): QqVoiceAccessMode {
            // Matches names case-insensitively; null or unknown text falls back to Saf.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Saf
        }
    }
}

/*
 * Two UI styles, each keyed by a string value that can be looked up.
 */
package com.selbevex.bavoice.ui

enum class UiMode(val value: String) {
    Miuix("miuix"),
    Material("material"),
    ;

    companion object {
        val DEFAULT_VALUE: String = Miuix.value

        /**
         * Only an exact "material" yields Material, and anything else, such as "Material", yields
         * Miuix.
         */
        fun fromValue(value: String): UiMode =
            when (value) {
                Material.value -> Material
                else -> Miuix
            }
    }
}

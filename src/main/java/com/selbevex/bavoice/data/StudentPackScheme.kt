/*
 * Two schemes a student pack can be built with, chosen through StudentPackBuildParams.scheme.
 */
package com.selbevex.bavoice.data

enum class StudentPackScheme {
    Normal,
    SpecialTable,
}

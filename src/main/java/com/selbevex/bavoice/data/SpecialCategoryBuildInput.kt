/*
 * Input for building a special category: a name, some text, and lines that each pair a Uri with a
 * string.
 */
package com.selbevex.bavoice.data

import android.net.Uri

data class SpecialCategoryBuildInput(
    val name: String,
    val text: String,
    val lines: List<Pair<Uri, String>>
)

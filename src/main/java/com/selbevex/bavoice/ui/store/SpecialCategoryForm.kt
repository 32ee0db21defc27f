/*
 * Form state for one special category: a generated random UUID key, a name, a text and a list of
 * audio lines that starts with one empty line.
 */
package com.selbevex.bavoice.ui.store

import java.util.UUID

data class SpecialCategoryForm(
    val key: String = UUID.randomUUID().toString(),
    val name: String = "",
    val text: String = "",
    val lines: List<AudioLineForm> = listOf(AudioLineForm()),
)

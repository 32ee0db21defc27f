/*
 * Wraps a list of import entries, empty by default.
 */
package com.selbevex.bavoice.data

internal data class RegistryFile(
    val entries: List<UserImportLocalEntry> = emptyList(),
)

/*
 * Pairs the loaded official contacts with an optional contacts page URL.
 */
package com.selbevex.bavoice.data.model

data class OfficialContactsLoadResult(
    val contacts: List<OfficialContactDto>,
    val officialContactsPageUrl: String?,
)

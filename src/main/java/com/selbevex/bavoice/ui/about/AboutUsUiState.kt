/*
 * State for the about screen, where separate loading flags and errors let role items and official
 * contacts load and fail independently.
 */
package com.selbevex.bavoice.ui.about

import com.selbevex.bavoice.data.model.ClientRoleDto
import com.selbevex.bavoice.data.model.OfficialContactDto

data class AboutUsUiState(
    val loadingItems: Boolean = false,
    val loadingContacts: Boolean = false,
    val items: List<ClientRoleDto> = emptyList(),
    val contacts: List<OfficialContactDto> = emptyList(),
    val officialContactsPageUrl: String? = null,
    val itemsError: String? = null,
    val contactsError: String? = null,
)

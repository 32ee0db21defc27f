package com.selbevex.bavoice.ui.about

import com.selbevex.bavoice.data.model.ClientRoleDto
import com.selbevex.bavoice.data.model.OfficialContactDto

/**
 * Each list has its own loading flag and error, so one can display while the other fails.
 */
data class AboutUsUiState(
    val rolesLoading: Boolean = false,
    val contactsLoading: Boolean = false,
    val items: List<ClientRoleDto> = emptyList(),
    val contacts: List<OfficialContactDto> = emptyList(),
    val officialContactsPageUrl: String? = null,
    val error: String? = null,
    val contactsError: String? = null,
)

/*
 * Holds the About screen's roles list and official contacts in one StateFlow: cached data is
 * applied on construction, and refresh() reloads both from the repositories. Both loads run in
 * parallel, then their results are merged in a single update that keeps earlier data whenever a
 * load fails or returns nothing. An error message is set only for a section that still has nothing
 * to show.
 */
package com.selbevex.bavoice.ui.about

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.ClientRoleRepository
import com.selbevex.bavoice.data.OfficialContactsRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class AboutUsViewModel(application: Application) : AndroidViewModel(application) {

    private val roleRepository = ClientRoleRepository(application)
    private val officialContactsRepository = OfficialContactsRepository(application)

    private val _state = MutableStateFlow(AboutUsUiState())
    val state: StateFlow<AboutUsUiState> = _state.asStateFlow()

    init {
        applyCachedSnapshot()
    }

    private fun applyCachedSnapshot() {
        val roles = roleRepository.readCachedRoles()
        val contacts = officialContactsRepository.readCached()
        // Updates only when the cache holds something. Otherwise the default state stays
        // untouched, and refresh() later treats the screen as a first load.
        if (roles.isNotEmpty() || contacts != null) {
            _state.update {
                it.copy(
                    items = roles.ifEmpty { it.items },
                    contacts = contacts?.contacts ?: it.contacts,
                    officialContactsPageUrl = contacts?.officialContactsPageUrl ?: it.officialContactsPageUrl
                )
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Read before the update below, so both spinners turn on when the screen is completely
            // empty.
            val isFirstLoad = _state.value.items.isEmpty() && _state.value.contacts.isEmpty()
            _state.update {
                it.copy(
                    loadingItems = isFirstLoad || it.items.isEmpty(),
                    loadingContacts = isFirstLoad || it.contacts.isEmpty(),
                    itemsError = null,
                    contactsError = null
                )
            }
            // Load roles and official contacts in parallel. Each has its own
            // loading/error indicator.
            supervisorScope {
                val rolesDeferred = async { roleRepository.loadRoles(1, 50) }
                val contactsDeferred = async { officialContactsRepository.load(1, 50) }
                val roles = rolesDeferred.await()
                val contacts = contactsDeferred.await()
                val app = getApplication<Application>()
                val rolesThrowable = roles.exceptionOrNull()
                val contactsThrowable = contacts.exceptionOrNull()
                // Merges both results at once. For example, if roles fail while three cached roles
                // are shown, those three stay and itemsError remains null. If none were shown,
                // itemsError gets the fault's message. An empty but successful result also keeps
                // the old list.
                _state.update { current ->
                    current.copy(
                        loadingItems = false,
                        loadingContacts = false,
                        items = roles.getOrElse { emptyList() }.ifEmpty { current.items },
                        contacts = (contacts.getOrNull()?.contacts ?: emptyList()).ifEmpty { current.contacts },
                        officialContactsPageUrl = contacts.getOrNull()?.officialContactsPageUrl
                            ?: current.officialContactsPageUrl,
                        itemsError = if (rolesThrowable != null && current.items.isEmpty()) {
                            // Checks the list as it was before this merge, so an error is shown
                            // only when no roles were displayed.
                            NetworkFault.userMessage(app, rolesThrowable)
                        } else null,
                        contactsError = if (contactsThrowable != null && current.contacts.isEmpty()) {
                            NetworkFault.userMessage(app, contactsThrowable)
                        } else null
                    )
                }
            }
        }
    }

}

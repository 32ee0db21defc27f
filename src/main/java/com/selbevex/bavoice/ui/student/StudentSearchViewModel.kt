/*
 * Exposes the student search index as a state flow, fetching it once on creation and again on each
 * refresh() call. Each attempt sets loading and clears the error. Success replaces the entries,
 * while failure turns the throwable into a message through NetworkFault and leaves the entries as
 * they were.
 */
package com.selbevex.bavoice.ui.student

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.data.StudentSearchRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads and refreshes the student search index. */
class StudentSearchViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = StudentSearchRepository(application)
    private val _state = MutableStateFlow(StudentSearchUiState())
    val state: StateFlow<StudentSearchUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /** Reloads the student index; current entries are kept if loading fails. */
    fun refresh() {
        viewModelScope.launch {
            // Only loading and error are reset here, so earlier entries stay visible during a
            // reload.
            _state.update { it.copy(loading = true, error = null) }
            repository.loadAllStudentsIndexed()
                .onSuccess { entries ->
                    _state.update { it.copy(loading = false, entries = entries, error = null) }
                }
                .onFailure { throwable ->
                    val message = NetworkFault.userMessage(getApplication(), throwable)
                    _state.update { it.copy(loading = false, error = message) }
                }
        }
    }
}

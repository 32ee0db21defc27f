/*
 * Drives the resource-loading screen by obtaining an access token and publishing progress through
 * a StateFlow of ResourceLoadingUiState. runLoad reuses a stored token when there is one, and only
 * calls the token exchange when none is saved. Every path that reaches Success also clears the
 * preference that asks for this screen. On failure, connectivity errors produce an Error that
 * allows offline entry, which continueOffline then honours.
 */
package com.selbevex.bavoice.ui.resource

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.ClientAuthRepository
import com.selbevex.bavoice.network.NetworkFault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ResourceLoadingViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = AppPreferences(application)
    private val authRepository = ClientAuthRepository()

    /**
     * Starts in Loading, so observers see progress even before runLoad is called.
     */
    private val _state = MutableStateFlow<ResourceLoadingUiState>(ResourceLoadingUiState.Loading)
    val state: StateFlow<ResourceLoadingUiState> = _state.asStateFlow()

    fun runLoad() {
        viewModelScope.launch {
            // Reset to Loading on each call so that a retry after an Error shows progress again.
            _state.value = ResourceLoadingUiState.Loading

            // Configured bearer token override; empty when none is set.
            val override = "".trim()
            if (override.isNotEmpty()) {
                prefs.accessToken = override
                clearNeedsResourceLoadingFlag()
                _state.value = ResourceLoadingUiState.Success
                return@launch
            }

            // A stored token that is non-null and not blank skips the network exchange entirely.
            val existing = prefs.accessToken
            if (!existing.isNullOrBlank()) {
                clearNeedsResourceLoadingFlag()
                _state.value = ResourceLoadingUiState.Success
                return@launch
            }

            authRepository.exchangeToken().fold(
                onSuccess = { token ->
                    prefs.accessToken = token
                    clearNeedsResourceLoadingFlag()
                    _state.value = ResourceLoadingUiState.Success
                },
                onFailure = { e ->
                    val offline = NetworkFault.isConnectivityFailure(e)
                    val msg = if (offline) {
                        getApplication<Application>().getString(R.string.resource_loading_offline_hint)
                    } else {
                        NetworkFault.userMessage(getApplication<Application>(), e) +
                            "；请确认新系统 client_bearer，或在 ApiConstants.BEARER_TOKEN_OVERRIDE 中配置。"
                    }
                    _state.value = ResourceLoadingUiState.Error(
                        message = msg,
                        canContinueOffline = offline,
                    )
                },
            )
        }
    }

    /** 断网后允许进入应用。 */
    fun continueOffline() {
        clearNeedsResourceLoadingFlag()
        _state.value = ResourceLoadingUiState.Success
    }

    /**
     * Writes the preference only while it is still true, avoiding a redundant write.
     */
    private fun clearNeedsResourceLoadingFlag() {
        if (prefs.needsResourceLoadingScreen) {
            prefs.needsResourceLoadingScreen = false
        }
    }
}

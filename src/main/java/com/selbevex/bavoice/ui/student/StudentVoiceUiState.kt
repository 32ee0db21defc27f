/*
 * Holds one immutable state snapshot, which by default is loading with no configuration, messages
 * or navigation request.
 */
package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.VoiceConfigDocument
import com.selbevex.bavoice.data.model.VoiceSpecialConfigDocument

/**
 * As a data class, two states with equal fields compare equal, and copy changes only the fields
 * named.
 */
data class StudentVoiceUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val dialogMessage: String? = null,
    val navigateBack: Boolean = false,
    val config: VoiceConfigDocument? = null,
    val specialConfig: VoiceSpecialConfigDocument? = null,
    val playingLineKey: String? = null,
    val backgroundToken: Int = 0
)

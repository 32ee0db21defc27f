/*
 * Three states for the update dialog: hidden, optional with a required latest version, or forced
 * where the latest version may be missing.
 */
package com.selbevex.bavoice.ui.main

import com.selbevex.bavoice.data.model.ClientVersionDto

sealed class MainUpdatePrompt {
    data object Hidden : MainUpdatePrompt()
    data class Optional(
        val latest: ClientVersionDto,
        val downloadsPageUrl: String?,
    ) : MainUpdatePrompt()

    data class Force(
        val latest: ClientVersionDto?,
        val downloadsPageUrl: String?,
    ) : MainUpdatePrompt()
}

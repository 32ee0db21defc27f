/*
 * Result of a real-name check: request success, verification state, the user record and the
 * provider's message.
 */
package com.selbevex.bavoice.data.model

data class RealnameVerifyResult(
    val ok: Boolean = false,
    val message: String? = null,
    val verified: Boolean = false,
    val user: AuthUser? = null,
    val provider: RealnameProviderDto? = null,
)

data class RealnameProviderDto(
    val message: String? = null,
)

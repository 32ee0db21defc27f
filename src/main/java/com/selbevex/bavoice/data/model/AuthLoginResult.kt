/*
 * Login reply carrying an optional token and user, with ok false unless set.
 */
package com.selbevex.bavoice.data.model

data class AuthLoginResult(
    val ok: Boolean = false,
    val message: String? = null,
    val token: String? = null,
    val user: AuthUser? = null,
)

/*
 * Current-user reply; each field is optional, and ok defaults to false.
 */
package com.selbevex.bavoice.data.model

data class AuthMeResult(
    val ok: Boolean = false,
    val message: String? = null,
    val code: String? = null,
    val user: AuthUser? = null,
)

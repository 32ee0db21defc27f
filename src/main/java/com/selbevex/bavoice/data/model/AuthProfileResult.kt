/*
 * Profile reply pairing an optional AuthUser with status fields; ok defaults to false.
 */
package com.selbevex.bavoice.data.model

data class AuthProfileResult(
    val ok: Boolean = false,
    val message: String? = null,
    val user: AuthUser? = null,
    val code: String? = null,
)

/*
 * Outcome of an auth action: a success flag plus an optional message.
 */
package com.selbevex.bavoice.data.model

data class AuthActionResult(
    val ok: Boolean = false,
    val message: String? = null,
)

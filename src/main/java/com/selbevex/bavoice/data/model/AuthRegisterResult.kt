/*
 * Registration reply; Gson maps user_id and bound_client_id onto nullable Long fields.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep the defaults: null, or false for ok.
 */
data class AuthRegisterResult(
    val ok: Boolean = false,
    val message: String? = null,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("bound_client_id") val boundClientId: Long? = null,
    val user: AuthUser? = null,
)

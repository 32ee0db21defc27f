/*
 * Auth-code send reply, mapped from JSON with snake_case timing keys.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep the defaults, so ok stays false.
 */
data class AuthCodeSendResult(
    val ok: Boolean = false,
    val message: String? = null,
    val code: String? = null,
    @SerializedName("expire_seconds") val expireSeconds: Int? = null,
    @SerializedName("resend_after") val resendAfter: Int? = null,
)

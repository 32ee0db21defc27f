/*
 * Describes a signed-in user account as Gson reads it from JSON, with @SerializedName mapping
 * snake_case keys such as bound_client_id and realname_verified onto the camelCase properties.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and username are non-nullable, defaulting to 0 and an empty string; every other field is
 * nullable with a null default. realnamePassed is a String, while realnameVerified and
 * realnameAllowReverify are Booleans.
 */
data class AuthUser(
    val id: Long = 0,
    val username: String = "",
    @SerializedName("bound_client_id")
    val boundClientId: Long? = null,
    @SerializedName("bound_client_name")
    val boundClientName: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val qq: String? = null,
    @SerializedName("realname_uid")
    val realnameUid: String? = null,
    @SerializedName("realname_passed")
    val realnamePassed: String? = null,
    @SerializedName("realname_verified")
    val realnameVerified: Boolean? = null,
    @SerializedName("realname_message")
    val realnameMessage: String? = null,
    @SerializedName("realname_checked_at")
    val realnameCheckedAt: String? = null,
    @SerializedName("realname_name")
    val realnameName: String? = null,
    @SerializedName("realname_id_no_masked")
    val realnameIdNoMasked: String? = null,
    @SerializedName("realname_allow_reverify")
    val realnameAllowReverify: Boolean? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    val status: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
)

/*
 * Describes one client banner entry as Gson reads it from JSON, with each key named explicitly
 * through @SerializedName.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null. hidden is an Int rather than a Boolean, and
 * clientId is an Int while AuthUser.boundClientId is a Long.
 */
data class ClientBannerDto(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("client_id")
    val clientId: Int? = null,
    @SerializedName("image_url")
    val imageUrl: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subtitle")
    val subtitle: String? = null,
    @SerializedName("target_url")
    val targetUrl: String? = null,
    @SerializedName("hidden")
    val hidden: Int? = null,
    @SerializedName("sort_order")
    val sortOrder: Int? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
)

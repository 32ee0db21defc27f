/*
 * Gson maps one contact entry from a JSON payload onto this class by the snake_case keys named in
 * each @SerializedName annotation. Every field is nullable and defaults to null, so a key missing
 * from the JSON leaves its field null.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * The values are stored exactly as sent, with no checks or conversion. Hidden and sortOrder stay
 * raw Int values, and createdAt and updatedAt stay plain strings, so whatever reads this object
 * decides what they mean.
 */
data class OfficialContactDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("client_id") val clientId: Int? = null,
    @SerializedName("contact_type") val contactType: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("value_text") val valueText: String? = null,
    @SerializedName("qq_group_key") val qqGroupKey: String? = null,
    @SerializedName("qq_group_auth_key") val qqGroupAuthKey: String? = null,
    @SerializedName("qq_group_number") val qqGroupNumber: String? = null,
    @SerializedName("qq_group_name") val qqGroupName: String? = null,
    @SerializedName("qq_join_web_url") val qqJoinWebUrl: String? = null,
    @SerializedName("qq_join_android_intent_url") val qqJoinAndroidIntentUrl: String? = null,
    @SerializedName("qq_join_web_wpa_image_url") val qqJoinWebWpaImageUrl: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("hidden") val hidden: Int? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)

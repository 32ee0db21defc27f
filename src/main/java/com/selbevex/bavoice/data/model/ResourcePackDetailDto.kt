/*
 * Full server record of one resource pack: owner and client ids, name and code, cover image,
 * introduction and the resource_package value. The review state arrives as a review_status string
 * with an optional note, while status and store_listed are plain integers. Every field is
 * nullable, so absent keys stay null.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackDetailDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("client_id") val clientId: Int? = null,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("pack_name") val packName: String? = null,
    @SerializedName("pack_code") val packCode: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("resource_package") val resourcePackage: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("review_status") val reviewStatus: String? = null,
    @SerializedName("review_note") val reviewNote: String? = null,
    @SerializedName("store_listed") val storeListed: Int? = null,
)

package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackStoreItemDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("client_id") val clientId: Int? = null,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("pack_name") val packName: String? = null,
    @SerializedName("pack_code") val packCode: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("resource_package") val resourcePackage: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("view_count") val viewCount: Int? = null,
    @SerializedName("like_count") val likeCount: Int? = null,
    @SerializedName("comment_count") val commentCount: Int? = null,
    @SerializedName("liked") val liked: Boolean? = null,
)

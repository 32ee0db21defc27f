/*
 * One announcement as the server sends it; every field is nullable, so any of id, title, content
 * or created_at may be missing.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class AnnouncementDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("author") val author: String? = null,
    @SerializedName("client") val client: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/*
 * One comment on a resource pack; id defaults to 0 when absent, while the author names, text and
 * creation time are nullable strings.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackCommentDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)

/*
 * Server reply to posting a comment on a resource pack, carrying the created comment and the
 * pack's comment count.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackCommentCreateResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: ResourcePackCommentDto? = null,
    @SerializedName("comment_count") val commentCount: Int? = null,
)

/*
 * A resource pack's interaction state as the server reports it: whether the user liked it, plus
 * its like, view and comment counts, each of them optional.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackInteractionResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("liked") val liked: Boolean? = null,
    @SerializedName("like_count") val likeCount: Int? = null,
    @SerializedName("view_count") val viewCount: Int? = null,
    @SerializedName("comment_count") val commentCount: Int? = null,
)

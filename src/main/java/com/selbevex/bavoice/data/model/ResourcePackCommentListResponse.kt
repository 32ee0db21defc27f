/*
 * One batch of resource pack comments, read from the data field, together with the server's total
 * count.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackCommentListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val list: List<ResourcePackCommentDto>? = null,
    @SerializedName("total") val total: Int? = null,
)

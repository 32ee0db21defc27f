package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackStoreListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val list: List<ResourcePackStoreItemDto>? = null,
    @SerializedName("total") val total: Int? = null,
)

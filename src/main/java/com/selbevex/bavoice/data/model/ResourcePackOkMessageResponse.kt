package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ResourcePackOkMessageResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("code") val code: String? = null,
)

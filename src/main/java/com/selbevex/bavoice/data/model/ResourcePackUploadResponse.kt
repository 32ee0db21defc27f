package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * 资源包上传的响应。
 */
data class ResourcePackUploadResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("id") val id: Int? = null,
    @SerializedName("pack_code") val packCode: String? = null,
    @SerializedName("resource_package") val resourcePackage: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null
)

/*
 * Describes one client version record read through Gson, with a changelog, a creation time string
 * and several optional download links.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * versionCode is a Long while id is an Int, and createdAt stays an unparsed String.
 */
data class ClientVersionDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("version_code") val versionCode: Long? = null,
    @SerializedName("changelog") val changelog: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("package_original_name") val packageOriginalName: String? = null,
    @SerializedName("install_url") val installUrl: String? = null,
    @SerializedName("package_download_url") val packageDownloadUrl: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null,
    @SerializedName("download_page_url") val downloadPageUrl: String? = null
)

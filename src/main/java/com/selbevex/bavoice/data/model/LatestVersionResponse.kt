/*
 * Holds the JSON reply of a latest-version lookup, with each property bound to its snake_case key
 * by Gson's SerializedName annotation.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key leaves that field false or null. Only ok is a
 * plain Boolean; hasUpdate and forceUpdateRequired are nullable, so a caller can tell a missing
 * value from false.
 */
data class LatestVersionResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("client") val client: ClientInfoDto? = null,
    @SerializedName("initial_version_code") val initialVersionCode: Long? = null,
    @SerializedName("force_update_min_version_code") val forceUpdateMinVersionCode: Long? = null,
    @SerializedName("force_update_required")
    val forceUpdateRequired: Boolean? = null,
    @SerializedName("downloads_page_url") val downloadsPageUrl: String? = null,
    @SerializedName("max_version_code") val maxVersionCode: Long? = null,
    @SerializedName("version") val version: ClientVersionDto? = null,
    @SerializedName("latest") val latest: ClientVersionDto? = null,
    @SerializedName("current_version_code") val currentVersionCode: Long? = null,
    @SerializedName("has_update") val hasUpdate: Boolean? = null,
)

/*
 * Gson model of a version list reply, holding client info, update version thresholds, a downloads
 * page URL, a page of versions and paging details (in VersionPaginationDto).
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses. A missing
 * key then leaves ok false and the other fields null.
 */
data class VersionListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("client") val client: ClientInfoDto? = null,
    @SerializedName("initial_version_code") val initialVersionCode: Long? = null,
    @SerializedName("force_update_min_version_code") val forceUpdateMinVersionCode: Long? = null,
    @SerializedName("force_update_required") val forceUpdateRequired: Boolean? = null,
    @SerializedName("downloads_page_url") val downloadsPageUrl: String? = null,
    /** 版本列表，JSON 字段名为 "versions" */
    @SerializedName("versions") val data: List<ClientVersionDto>? = null,
    @SerializedName("pagination") val pagination: VersionPaginationDto? = null,
    @SerializedName("total") val total: Int? = null,
)

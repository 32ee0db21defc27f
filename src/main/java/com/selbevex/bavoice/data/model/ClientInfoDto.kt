/*
 * Client version info from the server: the maximum and the forced-update minimum version codes and
 * a downloads page link, all nullable.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ClientInfoDto(
    @SerializedName("max_version_code") val maxVersionCode: Long? = null,
    @SerializedName("force_update_min_version_code") val forceUpdateMinVersionCode: Long? = null,
    @SerializedName("downloads_page_url") val downloadsPageUrl: String? = null,
)

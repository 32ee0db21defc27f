/*
 * Top-level shape of a contacts list reply. If the key is absent, ok is false, and data can be
 * null rather than an empty list.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class OfficialContactsListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("client") val client: OfficialContactsClientDto? = null,
    @SerializedName("total") val total: Int? = null,
    @SerializedName("data") val data: List<OfficialContactDto>? = null,
)

/*
 * Holds one link set response, with the client and link set names each wrapped in a small object.
 * Through Gson's alternate names, the links array is read from either the links or the data key.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ClientLinkSetResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("client") val client: ClientLinkSetNameDto? = null,
    @SerializedName("link_set") val linkSet: ClientLinkSetNameDto? = null,
    @SerializedName(value = "links", alternate = ["data"]) val links: List<ClientLinkItemDto>? = null,
    @SerializedName("total") val total: Int? = null,
)

data class ClientLinkSetNameDto(
    @SerializedName("name") val name: String? = null,
)

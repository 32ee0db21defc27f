/*
 * Holds the client object from a contacts list response, which Gson reads by the annotated keys.
 * Any absent key stays null.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class OfficialContactsClientDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("public_id") val publicId: String? = null,
    @SerializedName("official_contacts_page_url") val officialContactsPageUrl: String? = null,
)

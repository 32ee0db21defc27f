/*
 * Holds a short client record read by Gson from JSON keys, with every field nullable.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ClientRoleListClientBrief(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("public_id") val publicId: String? = null
)

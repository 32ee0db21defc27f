/*
 * Gson maps a JSON object's code and version fields into this pair.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class AcademyCodeVersion(
    @SerializedName("code") val code: String,
    @SerializedName("version") val version: Int,
)

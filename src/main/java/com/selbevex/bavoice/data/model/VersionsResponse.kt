/*
 * Gson wrapper pairing an ok flag with an optional AcademyDto payload.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class VersionsResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("data") val data: AcademyDto? = null,
)

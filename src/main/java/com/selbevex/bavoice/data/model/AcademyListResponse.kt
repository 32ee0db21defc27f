package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/** A missing "ok" reads as false; the academies come from "data". */
data class AcademyListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("academy_list_version") val academyListVersion: Int? = null,
    @SerializedName("data") val list: List<AcademyDto>? = null,
)

/*
 * Carries the server's academy list version; a missing version reads as 0 and a missing ok as
 * false.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class AcademyListVersionResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("academy_list_version") val academyListVersion: Int = 0,
)

package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

// ── 学院 DTO ──────────────────────────────────────────────────────────────────

data class AcademyDto(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("code") val code: String,
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("students_version") val studentsVersion: Int = 0,
    @SerializedName("use_external_assets") val useExternalAssets: Int = 0,
    @SerializedName("external_assets_base_url") val externalAssetsBaseUrl: String? = null,
)

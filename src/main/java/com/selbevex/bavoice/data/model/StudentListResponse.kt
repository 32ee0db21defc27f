package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * 学生列表的响应。
 */
data class StudentListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("public_id") val publicId: String? = null,
    @SerializedName("academy_list_version") val academyListVersion: Int? = null,
    @SerializedName("academy_version") val academyVersion: Int? = null,
    @SerializedName("academy") val academy: AcademyInStudentListResponse? = null,
    @SerializedName("data") val list: List<StudentDto>? = null
)

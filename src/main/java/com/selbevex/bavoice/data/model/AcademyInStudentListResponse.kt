package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/** 学生列表响应中的学院信息。 */
data class AcademyInStudentListResponse(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("students_version") val studentsVersion: Int = 0,
)

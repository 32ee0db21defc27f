package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/**
 * 学生基本信息。
 */
data class StudentDto(
    @SerializedName("id") val id: Int,
    @SerializedName("academy_id") val academyId: Int = 0,
    @SerializedName("name") val name: String,
    @SerializedName("code") val code: String,
    @SerializedName("avatar") val avatar: String? = null,
    /** 学生介绍（无则 null）。检索时与姓名等一同匹配关键词。 */
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("resource_package") val resourcePackage: String? = null,
    @SerializedName("resource_url") val resourceUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)

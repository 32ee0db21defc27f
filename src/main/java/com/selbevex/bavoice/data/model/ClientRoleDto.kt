package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/** One team member of the about page; hidden and sortOrder are filtered and sorted by the repository. */
data class ClientRoleDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("contact") val contact: String? = null,
    @SerializedName("join_date") val joinDate: String? = null,
    @SerializedName("tags") val tags: String? = null,
    @SerializedName("works") val works: String? = null,
    @SerializedName("homepage") val homepage: String? = null,
    @SerializedName("hidden") val hidden: Int? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)

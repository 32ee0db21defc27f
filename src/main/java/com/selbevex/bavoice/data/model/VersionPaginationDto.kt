/*
 * Paging counters read from the "pagination" object of a version list reply. Any absent key stays
 * null.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class VersionPaginationDto(
    @SerializedName("page") val page: Int? = null,
    @SerializedName("size") val size: Int? = null,
    @SerializedName("total") val total: Int? = null,
)

/*
 * One page of announcements with pagination info; AnnouncementRepository caches it per page and
 * size and rejects it when ok is false.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class AnnouncementListResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: List<AnnouncementDto>? = null,
    @SerializedName("pagination") val pagination: VersionPaginationDto? = null,
)

/*
 * Describes one link entry from the server: display fields, a hidden flag stored as an integer,
 * and a redirect mode string. The destination can arrive as a single entry_url, as a target_url,
 * or as a set of entry URLs for each mode in ClientLinkEntryUrlsDto. Every field is nullable, so
 * whoever reads an item must handle any of them being absent.
 */
package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

data class ClientLinkItemDto(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("hidden") val hidden: Int? = null,
    @SerializedName("redirect_mode") val redirectMode: String? = null,
    @SerializedName("entry_urls") val entryUrls: ClientLinkEntryUrlsDto? = null,
    @SerializedName("entry_url") val entryUrl: String? = null,
    @SerializedName("target_url") val targetUrl: String? = null,
)

data class ClientLinkEntryUrlsDto(
    @SerializedName("entry") val entry: String? = null,
    @SerializedName("direct") val direct: String? = null,
    @SerializedName("ask") val ask: String? = null,
    @SerializedName("post") val post: String? = null,
    @SerializedName("countdown") val countdown: String? = null,
)

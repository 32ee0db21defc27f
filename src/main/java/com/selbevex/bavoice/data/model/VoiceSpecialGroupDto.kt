package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/** One group of a special-layout pack (datafrom.json); its lines come from "data". */
data class VoiceSpecialGroupDto(
    @SerializedName("name") val name: String = "",
    @SerializedName("text") val text: String = "",
    @SerializedName("data") val lines: List<VoiceLineDto>? = null,
)

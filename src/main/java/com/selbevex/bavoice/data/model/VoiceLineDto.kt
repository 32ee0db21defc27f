package com.selbevex.bavoice.data.model

import com.google.gson.annotations.SerializedName

/** 语音台词 */
data class VoiceLineDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("file") val file: String = "",
    @SerializedName("text") val text: String = "",
)

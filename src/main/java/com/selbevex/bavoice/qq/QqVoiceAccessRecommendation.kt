/*
 * Holds a chosen access mode with a short summary and a longer detail text.
 */
package com.selbevex.bavoice.qq

data class QqVoiceAccessRecommendation(
    val mode: QqVoiceAccessMode,
    val summary: String,
    val detail: String,
)

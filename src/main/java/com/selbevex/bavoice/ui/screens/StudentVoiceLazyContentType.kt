package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.VoiceLineDto

private class StudentVoiceLazyContentType(
    private val items: List<VoiceLineDto>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        // Every row shares one content type; the item is only looked up.
        items[index]
        // One constant type means any row can reuse another row's composition.
        return "line"
    }
}

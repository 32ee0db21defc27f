package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.VoiceLineDto

private class StudentVoiceLazyKeyFn(
    private val key: (Int, VoiceLineDto) -> Any,
    private val items: List<VoiceLineDto>,
) : (Int) -> Any {
    /**
     * The key gets both position and item; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

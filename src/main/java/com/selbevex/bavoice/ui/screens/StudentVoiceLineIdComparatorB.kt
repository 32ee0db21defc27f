package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.VoiceLineDto

/**
 * Ascending by id; lines with equal ids compare as equal.
 */
private class StudentVoiceLineIdComparatorB : Comparator<VoiceLineDto> {
    override fun compare(a: VoiceLineDto, b: VoiceLineDto): Int = a.id.compareTo(b.id)
}

package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.VoiceLineDto

/**
 * Orders lines by ascending id; equal ids compare as zero.
 */
private class StudentVoiceLineIdComparatorA : Comparator<VoiceLineDto> {
    override fun compare(a: VoiceLineDto, b: VoiceLineDto): Int = a.id.compareTo(b.id)
}

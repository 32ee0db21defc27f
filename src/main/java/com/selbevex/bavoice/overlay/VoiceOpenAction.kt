package com.selbevex.bavoice.overlay

import com.selbevex.bavoice.data.model.VoiceLineDto
import kotlin.Unit

internal class VoiceOpenAction(
    private val onTogglePlay: (VoiceLineDto) -> Unit,
    private val line: VoiceLineDto,
) : () -> Unit {
    /**
     * Toggles playback for the line captured when this row was built.
     */
    override fun invoke() {
        this.onTogglePlay(this.line)
    }
}

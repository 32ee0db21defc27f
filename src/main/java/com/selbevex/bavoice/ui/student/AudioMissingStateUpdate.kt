/*
 * Records an error message that names the voice line's missing audio file in the view model's
 * state, leaving all other state fields unchanged.
 */
package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.VoiceLineDto
import kotlinx.coroutines.flow.update

private class AudioMissingStateUpdate(
    private val model: StudentVoiceViewModel,
    private val line: VoiceLineDto
) {
    fun run() {
        model._state.update { it.copy(errorMessage = "音频不存在：${line.file}") }
    }
}

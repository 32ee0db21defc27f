package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.VoiceLineDto
import java.io.File

/** 播放台词音频（单次播放）。 */
internal suspend fun StudentVoiceViewModel.playLineAudio(file: File, line: VoiceLineDto): Boolean =
    playOnce(file, StudentVoiceViewModel.playKeyForLine(line))

package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.VoiceLineDto
import java.io.File

/** IO：解析台词音频文件。 */
internal suspend fun StudentVoiceViewModel.resolveLineAudio(line: VoiceLineDto): File =
    repository.resolveAudioFile(packageRoot, line.file)

/*
 * Plays the lines in order, resolving each file on the IO dispatcher and playing it on Main.
 * Comparing the shared run id lets a newer run stop this loop.
 */
package com.selbevex.bavoice.ui.student

import com.selbevex.bavoice.data.model.VoiceLineDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** 连播全部台词的实际循环（autoPlayAll 任务体）。 */
internal suspend fun CoroutineScope.runAutoPlay(
    model: StudentVoiceViewModel,
    lines: List<VoiceLineDto>,
    runId: Int,
) {
    try {
        for (dto in lines) {
            if (!isActive) break
            // runId 已变（本轮已被取消），立刻退出
            if (model.autoPlayRunId.get() != runId) break

            // The file lookup runs on the IO dispatcher rather than on Main.
            val file = withContext(Dispatchers.IO) { model.resolveLineAudio(dto) }
            if (!file.isFile) {
                // 单行音频缺失：记录错误并跳过本行，继续播放后续台词
                model._state.update { it.copy(errorMessage = "音频不存在：${dto.file}", playingLineKey = null) }
                continue
            }
            withContext(Dispatchers.Main) {
                model.playLineAudio(file, dto)
            }
        }
    } finally {
        // Only the still-current run resets state, so a superseded run cannot clear a newer run's
        // job or playing line.
        if (model.autoPlayRunId.get() == runId) {
            model._state.update { it.copy(playingLineKey = null) }
            model.autoPlayJob = null
        }
    }
}

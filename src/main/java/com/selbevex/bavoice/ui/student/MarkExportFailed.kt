/*
 * Sets only the dialog message, putting the student name into the shown export path.
 */
package com.selbevex.bavoice.ui.student

import kotlinx.coroutines.flow.update

/** 录音导出失败（无法创建导出目录）时的错误消息。 */
internal fun StudentVoiceViewModel.markExportFailed(studentName: String) {
    _state.update { it.copy(dialogMessage = "导出失败：无法创建 /BAVoice/$studentName") }
}

/*
 * Sets only the dialog message; every other state field keeps its value.
 */
package com.selbevex.bavoice.ui.student

import kotlinx.coroutines.flow.update

/** 删除录音资源目录失败（资源目录不可用）时的错误消息。 */
internal fun StudentVoiceViewModel.markDeleteResourcesUnavailable() {
    _state.update { it.copy(dialogMessage = "删除失败：资源目录不可用") }
}

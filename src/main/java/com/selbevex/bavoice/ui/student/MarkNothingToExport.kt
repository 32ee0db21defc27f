/*
 * Replaces only the dialog message, leaving the rest of state unchanged.
 */
package com.selbevex.bavoice.ui.student

import kotlinx.coroutines.flow.update

/** 无可导出台词时的错误消息。 */
internal fun StudentVoiceViewModel.markNothingToExport() {
    _state.update { it.copy(dialogMessage = "没有可导出的台词") }
}

/*
 * Folds a delete outcome into view-model state: success clears loading, the dialog, both configs
 * and the playing line, then requests navigation back.
 */
package com.selbevex.bavoice.ui.student

import kotlinx.coroutines.flow.update

internal fun StudentVoiceViewModel.applyDeleteResult(ok: Boolean) {
    if (ok) {
        _state.update {
            it.copy(
                isLoading = false,
                dialogMessage = null,
                navigateBack = true,
                config = null,
                specialConfig = null,
                playingLineKey = null,
            )
        }
    } else {
        // Failure keeps every other field, including isLoading, unchanged.
        _state.update {
            it.copy(
                dialogMessage = "删除失败：无法删除本地资源目录",
            )
        }
    }
}

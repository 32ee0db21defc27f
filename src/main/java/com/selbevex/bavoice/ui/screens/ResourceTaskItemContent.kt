package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/**
 * Renders one download task row with five actions, each remembered in its own slot.
 */
private class ResourceTaskItemContent(

    private val items: List<Any?>,

    private val uiStyle: AppUiStyle,

    private val viewModel: ResourceStoreViewModel

) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(

        it: LazyItemScope,

        index: Int,

        composer: Composer,

        `$changed`: Int

    ) {

        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")

        var `$dirty` = `$changed`

        // Ask the composer only about parameters whose change state the caller did not already
        // supply.
        if ((`$changed` and 6) == 0) {

            `$dirty` = `$dirty` or

                    if (composer.changed(it)) {

                        4

                    } else {

                        2

                    }

        }

        if ((`$changed` and 48) == 0) {

            `$dirty` =

                `$dirty` or

                        if (composer.changed(index)) {

                            32

                        } else {

                            16

                        }

        }

        // Skip the body when nothing relevant changed and the composer allows skipping.
        if (!composer.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {

            composer.skipToGroupEnd()

            return

        }

        if (isTraceInProgress()) {

            traceEventStart(

                802480018,

                `$dirty`,

                -1,

                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"

            )

        }

        // The list must hold only ResourcePackDownloadTask; any other type throws
        // ClassCastException.
        val task = items[index] as ResourcePackDownloadTask

        // Must be closed by endReplaceGroup below on every path past the skip check.
        composer.startReplaceGroup(-1490918659)

        sourceInformation(

            composer,

            "CN(task)*547@27281L44,548@27370L45,549@27458L43,550@27546L45,551@27635L486,544@27126L1026:ResourceStoreScreen.kt#n8lb2o"

        )

        // These five remember blocks must keep this order, since remembered values are read back
        // by position.
        sourceInformationMarkerStart(composer, 367551824, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        // changedInstance compares by identity, so a new but equal task object still rebuilds
        // every action.
        val pauseInvalid = composer.changedInstance(viewModel) or composer.changedInstance(task)

        var onPause = composer.rememberedValue()

        // Composer.Empty means nothing was remembered yet, as on first composition.
        if (pauseInvalid || onPause === Composer.Empty) {

            onPause = PauseDownloadTaskAction(viewModel, task)

            composer.updateRememberedValue(onPause)

        }

        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 367554673, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        val resumeInvalid = composer.changedInstance(viewModel) or composer.changedInstance(task)

        var onResume = composer.rememberedValue()

        if (resumeInvalid || onResume === Composer.Empty) {

            onResume = ResumeDownloadTaskAction(viewModel, task)

            composer.updateRememberedValue(onResume)

        }

        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 367557487, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        val stopInvalid = composer.changedInstance(viewModel) or composer.changedInstance(task)

        var onStop = composer.rememberedValue()

        if (stopInvalid || onStop === Composer.Empty) {

            onStop = StopDownloadTaskAction(viewModel, task)

            composer.updateRememberedValue(onStop)

        }

        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 367560305, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        val removeInvalid = composer.changedInstance(viewModel) or composer.changedInstance(task)

        var onRemove = composer.rememberedValue()

        if (removeInvalid || onRemove === Composer.Empty) {

            onRemove = RemoveDownloadTaskAction(viewModel, task)

            composer.updateRememberedValue(onRemove)

        }

        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 367563594, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        val retryInvalid = composer.changedInstance(viewModel) or composer.changedInstance(task)

        var onRetry = composer.rememberedValue()

        if (retryInvalid || onRetry === Composer.Empty) {

            onRetry = RetryDownloadTaskAction(viewModel, task)

            composer.updateRememberedValue(onRetry)

        }

        sourceInformationMarkerEnd(composer)

        // Remembered values come back untyped, so each handler is cast to its function type.
        DownloadTaskRow(

            uiStyle = uiStyle,

            item = task,

            onPause = onPause as () -> Unit,

            onResume = onResume as () -> Unit,

            onStop = onStop as () -> Unit,

            onRemove = onRemove as () -> Unit,

            onRetry = onRetry as () -> Unit,

            composer = composer,

            changed = 0

        )

        composer.endReplaceGroup()

        // Pairs with traceEventStart above; the early skip returns before either runs.
        if (isTraceInProgress()) {

            traceEventEnd()

        }

    }

}

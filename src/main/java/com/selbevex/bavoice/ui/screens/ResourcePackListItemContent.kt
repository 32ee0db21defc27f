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
import com.selbevex.bavoice.data.model.ResourcePackStoreItemDto
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/**
 * Renders one store item as a card, with its click action remembered per item and view model.
 */
private class ResourcePackListItemContent(

    private val items: List<Any?>,

    private val uiStyle: AppUiStyle,

    private val statIconTint: Long,

    private val viewModel: ResourceStoreViewModel

) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(

        it: LazyItemScope,

        index: Int,

        composer: Composer,

        `$changed`: Int

    ) {

        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")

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

                2039820996,

                `$dirty`,

                -1,

                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"

            )

        }

        // The list must hold only ResourcePackStoreItemDto; any other type throws
        // ClassCastException.
        val item = items[index] as ResourcePackStoreItemDto

        composer.startReplaceGroup(-526189985)

        sourceInformation(

            composer,

            "CN(item)*311@14949L129,307@14696L421:ResourceStoreScreen.kt#n8lb2o"

        )

        sourceInformationMarkerStart(composer, -1540986720, "CC(remember):ResourceStoreScreen.kt#9igjgp")

        // Rebuild the click action when the item or view model changes, so it never opens a stale
        // item.
        val invalid = composer.changed(item) or composer.changedInstance(viewModel)

        var onClick = composer.rememberedValue()

        // Composer.Empty means nothing was remembered yet, as on first composition.
        if (invalid || onClick === Composer.Empty) {

            onClick = OpenDetailAction(item, viewModel)

            composer.updateRememberedValue(onClick)

        }

        sourceInformationMarkerEnd(composer)

        ResourcePackListCard(

            uiStyle = uiStyle,

            item = item,

            statIconTint = statIconTint,

            onClick = onClick as () -> Unit,

            composer = composer,

            changed = 0

        )

        // Closes the group opened by startReplaceGroup; dropping it would leave the composer's
        // groups unbalanced.
        composer.endReplaceGroup()

        // Pairs with traceEventStart above; the early skip returns before either runs.
        if (isTraceInProgress()) {

            traceEventEnd()

        }

    }

}

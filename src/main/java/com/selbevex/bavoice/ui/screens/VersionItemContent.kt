package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selbevex.bavoice.data.model.ClientVersionDto

/**
 * Content for each version row; clicking a row stores its dto in selected.
 */
internal class VersionItemContent(
    private val items: List<ClientVersionDto>,
    private val selected: MutableState<ClientVersionDto?>
) : (LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        // Order: (scope, index, composer, changed)
        item: LazyItemScope,
        index: Int,
        composer: androidx.compose.runtime.Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The 6 mask holds the item's state; if it is unset, the composer decides: 4 means
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        }
        // The 0x30 mask holds the index's state the same way: 32 changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the 0x93-masked bits equal 146, meaning both inputs are unchanged;
        // otherwise the group is skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val dto = items[index]
            composer.startReplaceGroup(1173458543)
            sourceInformation(composer, "CN(v)*184@7594L16,182@7496L141:AppVersionScreen.kt#n8lb2o")
            sourceInformationMarkerStart(composer, -1347616809, "CC(remember):AppVersionScreen.kt#9igjgp")

            // Provide a stable click lambda per row, remembered per item
            val dtoChanged = composer.changed(dto)
            var remembered = composer.rememberedValue()
            // The lambda is rebuilt only when dto differs or nothing is stored, so the row keeps
            // one instance.
            if (dtoChanged || remembered === Composer.Empty) {
                remembered = { selected.value = dto }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onRowClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)

            VersionHistoryRow(dto, onRowClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}

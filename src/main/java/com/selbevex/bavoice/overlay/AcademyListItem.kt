package com.selbevex.bavoice.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AcademyListItem(
    private val items: List<Any?>,
    private val onOpenAcademy: (DownloadedAcademyEntry) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed: Int = flags
        // Bits 6 clear means the caller didn't say whether scope changed, so ask the composer: 4
        // changed, 2 unchanged.
        if ((flags and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same for index in bits 48: 32 changed, 16 unchanged.
        if ((flags and 48) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The row is skipped only when the masked flags equal 146 (2+16+128): scope and index
        // unchanged and bit 1 clear.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException if the list holds anything but DownloadedAcademyEntry.
            val entry = items[index] as DownloadedAcademyEntry
            composer.startReplaceGroup(-1240374969)
            sourceInformation(composer, "CN(academy)*560@20116L26,560@20076L67:FloatingVoiceOverlayContent.kt#snmd2l")
            // The non-short-circuit or runs both changed() checks on every pass, keeping the
            // remembered slots in step.
            sourceInformationMarkerStart(composer, -178558189, "CC(remember):FloatingVoiceOverlayContent.kt#9igjgp")
            // Click handler is rebuilt only when the callback or the entry changes.
            val invalid: Boolean =
                composer.changed(this.onOpenAcademy) or
                    composer.changed(entry)
            var value: Any? = composer.rememberedValue()
            if (invalid || value === Composer.Companion.Empty) {
                value = AcademyOpenAction(this.onOpenAcademy, entry)
                composer.updateRememberedValue(value)
            }
            sourceInformationMarkerEnd(composer)
            val onClick = value as () -> Unit
            AcademyRow(entry, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

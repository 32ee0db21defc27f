package com.selbevex.bavoice.overlay

import kotlin.Unit

internal class AcademyOpenAction(
    private val onOpenAcademy: (DownloadedAcademyEntry) -> Unit,
    private val academy: DownloadedAcademyEntry,
) : () -> Unit {
    /**
     * Passes the captured entry, so each row opens its own academy.
     */
    override fun invoke() {
        this.onOpenAcademy(this.academy)
    }
}

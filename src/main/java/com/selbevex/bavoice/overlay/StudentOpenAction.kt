package com.selbevex.bavoice.overlay

import kotlin.Unit

internal class StudentOpenAction(
    private val onOpenPackage: (DownloadedPackageEntry) -> Unit,
    private val entry: DownloadedPackageEntry,
) : () -> Unit {
    /**
     * Passes the captured entry, so each row opens its own package.
     */
    override fun invoke() {
        this.onOpenPackage(this.entry)
    }
}

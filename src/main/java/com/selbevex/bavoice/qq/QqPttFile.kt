/*
 * Immutable record of one listed file: its paths, size, modification time in seconds and an
 * optional document Uri.
 */
package com.selbevex.bavoice.qq

import android.net.Uri

data class QqPttFile(
    val relativePath: String,
    val fullPath: String,
    val sizeBytes: Long,
    val modifiedEpochSeconds: Long,
    val documentUri: Uri? = null,
) {
    /**
     * Text after the last '/', or the whole relativePath when it contains none.
     */
    val fileName: String get() = relativePath.substringAfterLast('/')
}

/*
 * Adapts a per-entry content-type function to the index-based form that lazy lists take.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.util.AuditLogger

private class AuditLogItemContentType(
    private val contentType: (AuditLogger.AuditLogEntry) -> Any?,
    private val items: List<AuditLogger.AuditLogEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items.
        return this.contentType(items[index])
    }
}

/*
 * Adapts a per-entry key function to the index-based form, reading the entry from items.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.util.AuditLogger

private class AuditLogItemKey(
    private val key: (AuditLogger.AuditLogEntry) -> Any,
    private val items: List<AuditLogger.AuditLogEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return this.key(items[index])
    }
}

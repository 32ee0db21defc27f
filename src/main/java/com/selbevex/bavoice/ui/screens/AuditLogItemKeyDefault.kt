/*
 * A key function that returns null for any item it is given.
 */
package com.selbevex.bavoice.ui.screens

private object AuditLogItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package com.selbevex.bavoice.ui.screens

private class ThemeColorContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item key function into a key lookup by position in items.
 */
package com.selbevex.bavoice.ui.screens

private class ThemeColorKeyFn(
    private val key: (Any?) -> Any,
    private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

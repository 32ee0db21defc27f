/*
 * Function that ignores its argument and returns null for any item.
 */
package com.selbevex.bavoice.ui.screens

private val ThemeColorNullKey: (Any?) -> Any? = { null }

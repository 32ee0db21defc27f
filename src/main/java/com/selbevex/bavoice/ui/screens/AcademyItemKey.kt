/*
 * Looks up items[index] and returns key(item); an out-of-range index throws.
 */
package com.selbevex.bavoice.ui.screens

class AcademyItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
): (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key(item)
  }
}

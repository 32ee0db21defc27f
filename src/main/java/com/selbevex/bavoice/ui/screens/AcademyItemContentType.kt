/*
 * Looks up items[index] and passes it to contentType; an out-of-range index throws.
 */
package com.selbevex.bavoice.ui.screens

class AcademyItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
): (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
  }
}

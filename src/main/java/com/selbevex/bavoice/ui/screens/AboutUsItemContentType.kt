/*
 * Maps a list index to its item's content type by applying the given function to items[index].
 */
package com.selbevex.bavoice.ui.screens

class AboutUsItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
): (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
  }
}

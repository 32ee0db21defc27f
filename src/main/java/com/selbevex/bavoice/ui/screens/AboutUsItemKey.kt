/*
 * Maps a list index to a key by applying the given key function to items[index].
 */
package com.selbevex.bavoice.ui.screens

class AboutUsItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
): (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key(item)
  }
}

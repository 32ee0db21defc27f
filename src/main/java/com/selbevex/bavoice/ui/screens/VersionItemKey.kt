package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.ClientVersionDto

/** (Int) -> Any  => applies the item key function to the item at the given index */
internal class VersionItemKey(
    private val key: (ClientVersionDto) -> Any,
    private val items: List<ClientVersionDto>
) : (Int) -> Any {
    /**
     * Index must lie in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

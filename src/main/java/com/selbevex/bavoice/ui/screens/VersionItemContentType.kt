package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.ClientVersionDto

/** (Int) -> Any?  => applies the content type function to the item at the given index */
internal class VersionItemContentType(
    private val contentType: (ClientVersionDto) -> Any?,
    private val items: List<ClientVersionDto>
) : (Int) -> Any? {
    /**
     * The result may be null; an index outside items makes the lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

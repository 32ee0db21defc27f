/*
 * Reusable edit callback that passes each new string unchanged to the view model's link display
 * text setter.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.store.ResourcePackMakeViewModel

internal class LinkDisplayTextSetter(
    private val viewModel: ResourcePackMakeViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setLinkDisplayText(value)
    }
}

/*
 * Passes each string it is invoked with straight to the view model's setResourceDescription,
 * returning nothing.
 */
package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.store.ResourcePackMakeViewModel

/** 设置资源简介，指向 viewModel 对应方法 */
internal class ResourceDescriptionSetter(

    private val viewModel: ResourcePackMakeViewModel

) : Function1<String, Unit> {

    override fun invoke(value: String) {

        viewModel.setResourceDescription(value)

    }

}

package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.data.model.ResourcePackStoreItemDto
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel

/** 打开资源包详情，指向 viewModel 对应方法 */
private class OpenDetailAction(

    private val item: ResourcePackStoreItemDto,

    private val viewModel: ResourceStoreViewModel

) : Function0<Unit> {

    override fun invoke() {

        // A null id makes the click do nothing.
        item.id?.let { viewModel.openDetail(it) }

    }

}

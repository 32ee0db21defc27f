package com.selbevex.bavoice.ui.screens

/** items 不需要区分 contentType，始终返回 null */
private object NoContentType : Function1<Any?, Nothing?> {

    /**
     * Returning null means items are not split by content type.
     */
    override fun invoke(item: Any?): Nothing? = null

}

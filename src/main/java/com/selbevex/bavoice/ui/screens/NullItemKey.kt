package com.selbevex.bavoice.ui.screens

/** Returns null for every item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so any input, including null, gives null.
     */
    override fun invoke(item: Any?): Any? = null
}

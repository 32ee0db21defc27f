package com.selbevex.bavoice.ui.screens

private object QqVoicePathNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}

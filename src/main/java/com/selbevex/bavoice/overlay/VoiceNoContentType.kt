package com.selbevex.bavoice.overlay

/**
 * Returns null for every item, so all rows share one content type.
 */
internal object VoiceNoContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}

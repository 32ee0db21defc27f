/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.selbevex.bavoice.ui.screens

object AboutUsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

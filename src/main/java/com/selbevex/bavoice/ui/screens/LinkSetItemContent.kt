/*
 * Renders the row for one index of a lazy link list, using the style, fallback title and
 * page-opening callback fixed at construction; the given item scope is not read.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.data.model.ClientLinkItemDto

private class LinkSetItemContent(
    private val items: List<ClientLinkItemDto>,
    private val uiStyle: AppUiStyle,
    private val defaultTitle: String,
    private val onOpenWebPage: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val link = items[index]
        LinkRow(
            style = uiStyle,
            dto = link,
            onClick = {
                val target = resolveRedirectUrl(link) ?: return@LinkRow
                onOpenWebPage(
                    target,
                    link.title?.takeIf(String::isNotBlank) ?: defaultTitle,
                )
            },
        )
    }
}

/*
 * Advances a banner pager one page every 4.5 seconds until the calling coroutine is cancelled.
 */
package com.selbevex.bavoice.ui.home

import androidx.compose.foundation.pager.PagerState
import com.selbevex.bavoice.data.model.ClientBannerDto
import kotlinx.coroutines.delay

suspend fun autoScrollBanner(items: List<ClientBannerDto>, pagerState: PagerState) {
    if (items.size <= 1) return
    while (true) {
        delay(4500)
        // With 3 items, page 2 wraps to page 0.
        val next = (pagerState.currentPage + 1) % items.size
        pagerState.animateScrollToPage(next)
    }
}

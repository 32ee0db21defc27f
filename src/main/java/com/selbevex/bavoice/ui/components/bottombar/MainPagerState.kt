package com.selbevex.bavoice.ui.components.bottombar

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The main pager shared by the bottom bar and the rail. selectedPage follows a tab tap at once and
 * a swipe once it settles.
 */
class MainPagerState(
    val pagerState: PagerState,
    private val scope: CoroutineScope,
) {
    var selectedPage by mutableIntStateOf(pagerState.currentPage)
        private set

    fun animateToPage(page: Int) {
        selectedPage = page
        scope.launch { pagerState.animateScrollToPage(page) }
    }

    fun syncPage() {
        selectedPage = pagerState.settledPage
    }
}

@Composable
fun rememberMainPagerState(pagerState: PagerState): MainPagerState {
    val scope = rememberCoroutineScope()
    return remember(pagerState, scope) { MainPagerState(pagerState, scope) }
}

val localMainPagerState = staticCompositionLocalOf<MainPagerState> {
    error("localMainPagerState is not provided")
}

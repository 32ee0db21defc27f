/*
 * Shows a list of academies under a home top bar, with an optional banner carousel and a
 * latest-announcement card above the rows. The data comes from three view models, and all three
 * are refreshed once when the screen enters composition and again on pull-to-refresh. While the
 * academy list is empty, the screen shows either a spinner or the error text under a fixed top
 * bar. Otherwise the top bar floats over a LazyColumn, and a nested scroll connection slides it
 * out and back in, consuming vertical scroll until the bar is fully hidden or fully shown. Banner
 * taps open the banner's target URL, and academy taps pass the row's code to onOpenAcademy.
 */
package com.selbevex.bavoice.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.model.AcademyDto
import com.selbevex.bavoice.data.model.ClientBannerDto
import com.selbevex.bavoice.ui.academy.AcademyListViewModel
import com.selbevex.bavoice.ui.announcement.AnnouncementHomeViewModel
import com.selbevex.bavoice.ui.home.ClientBannerHomeViewModel
import com.selbevex.bavoice.ui.home.HomeAnnouncementCard
import com.selbevex.bavoice.ui.home.HomeBannerCarousel
import com.selbevex.bavoice.ui.home.HomeClickableCard
import com.selbevex.bavoice.ui.home.HomeTopBar
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import kotlin.math.roundToInt

/**
 * Callers supply navigation callbacks and may inject the three view models. bottomOverlayPadding
 * is added to the list's bottom padding so the last row can scroll clear of anything drawn over
 * the bottom edge.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AcademyListScreen(
    onOpenAcademy: (academyId: String) -> Unit,
    onSearchClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTitleClick: () -> Unit = {},
    onAnnouncementClick: () -> Unit = {},
    bottomOverlayPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
    viewModel: AcademyListViewModel = viewModel(),
    announcementViewModel: AnnouncementHomeViewModel = viewModel(),
    bannerViewModel: ClientBannerHomeViewModel = viewModel(),
) {
    // Each state flow is collected with the lifecycle, so updates stop while the screen is below
    // STARTED, and every new value recomposes the parts that read it.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val announcementUi by announcementViewModel.state.collectAsStateWithLifecycle()
    val bannerUi by bannerViewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so it runs once each time the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
        announcementViewModel.refresh()
        bannerViewModel.refresh()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branch order matters. If the list is empty and both loading and error are set, the
        // spinner wins. Once any academy is present, neither loading nor error replaces the list,
        // and loading shows only through the pull indicator.
        when {
            ui.loading && ui.items.isEmpty() -> {
                HomeTopBar(
                    onSearchClick = onSearchClick,
                    onSettingsClick = onSettingsClick,
                    onTitleClick = onTitleClick,
                )
                // weight(1f) gives the spinner box all the height left under the top bar.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            ui.error != null && ui.items.isEmpty() -> {
                HomeTopBar(
                    onSearchClick = onSearchClick,
                    onSettingsClick = onSettingsClick,
                    onTitleClick = onTitleClick,
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The branch guarantees error is non-null, but a delegated property cannot be
                    // smart-cast, so orEmpty supplies the String type.
                    Text(
                        text = ui.error.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            else -> {
                val density = LocalDensity.current
                // Measured bar height in pixels, which stays 0 until the first layout pass.
                // barOffsetPx stays between minus that height and 0, where 0 means fully shown.
                var topBarHeightPx by remember { mutableFloatStateOf(0f) }
                var barOffsetPx by remember { mutableFloatStateOf(0f) }
                // The connection below is created once inside remember, so it reads the height
                // through rememberUpdatedState to see the latest measured value instead of the
                // initial 0.
                val hiddenPx by rememberUpdatedState(topBarHeightPx)
                // Slides the top bar out of view while scrolling down and back in while scrolling up.
                val nestedScroll = remember {
                    object : NestedScrollConnection {
                        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                            // Until the bar has been measured, nothing is consumed and the list
                            // scrolls normally.
                            if (hiddenPx <= 0f) return Offset.Zero
                            val dy = available.y
                            if (dy == 0f) return Offset.Zero
                            val old = barOffsetPx
                            // Worked example with a bar height of 120: an offset of 0 and dy −50
                            // give −50, all consumed. A next dy of −100 clamps at −120, so only
                            // −70 is consumed and −30 reaches the list. Scrolling up with dy +40
                            // from −120 gives −80, so the bar reappears before the list moves
                            // back.
                            barOffsetPx = if (dy < 0f) {
                                (barOffsetPx + dy).coerceAtLeast(-hiddenPx)
                            } else {
                                (barOffsetPx + dy).coerceAtMost(0f)
                            }
                            // Returns only the part of dy the bar actually used, so the remainder
                            // still scrolls the list.
                            return Offset(0f, barOffsetPx - old)
                        }
                    }
                }
                // The list's top padding equals the visible part of the bar plus the horizontal
                // page padding. With height 120px and offset −50, that is 70px converted to dp
                // plus padH, so the first item stays just below the bar as it slides.
                val listTopPad = with(density) {
                    (topBarHeightPx + barOffsetPx).coerceAtLeast(0f).toDp()
                } + HomeUiTokens.padH
                // Pulling the list down refreshes academies, banners and the announcement.
                val pullRefreshState = rememberPullRefreshState(
                    refreshing = ui.loading,
                    onRefresh = {
                        viewModel.refresh()
                        announcementViewModel.refresh()
                        bannerViewModel.refresh()
                    },
                )
                // clip(RectangleShape) stops the bar from drawing above this box while it is
                // offset upward.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RectangleShape)
                        .pullRefresh(pullRefreshState),
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .nestedScroll(nestedScroll),
                        contentPadding = PaddingValues(
                            start = HomeUiTokens.padH,
                            top = listTopPad,
                            end = HomeUiTokens.padH,
                            bottom = 20.dp + bottomOverlayPadding,
                        ),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The carousel is hidden only when it has no items and is either not
                        // loading or has an error. With no items, loading true and no error, it
                        // still shows in its loading state. With items present, it always shows.
                        val showBannerCarousel = !(
                            bannerUi.items.isEmpty() && (!bannerUi.loading || bannerUi.error != null)
                            )
                        // The same visibility rule as the carousel, applied to the latest
                        // announcement.
                        val showHomeAnnouncementCard = !(
                            announcementUi.latest == null && (!announcementUi.loading || announcementUi.error != null)
                            )
                        // Both optional items come before the academy rows inside the same
                        // LazyColumn, so they scroll away with the list under the sliding bar.
                        if (showBannerCarousel) {
                            item {
                                // remember(context) keeps one click lambda across recompositions
                                // and rebuilds it only if the context changes.
                                val context = LocalContext.current
                                HomeBannerCarousel(
                                    items = bannerUi.items,
                                    loading = bannerUi.loading,
                    onBannerClick = remember(context) { { banner: ClientBannerDto -> openBanner(banner, context) } },
                                )
                            }
                        }
                        if (showHomeAnnouncementCard) {
                            item {
                                val latestAn = announcementUi.latest
                                // Loading text appears only when no announcement is held yet. A
                                // refresh that already has a cached announcement keeps showing it.
                                val annLoading = announcementUi.loading && latestAn == null
                                val latestTitle = latestAn?.title?.trim()
                                // Titles are trimmed, so a title that is only whitespace falls
                                // through to the empty-title string, just like a missing one.
                                val annTitle = when {
                                    annLoading -> stringResource(R.string.home_announcement_loading)
                                    !latestTitle.isNullOrEmpty() -> latestTitle
                                    else -> stringResource(R.string.home_announcement_empty_title)
                                }
                                val latestContent = latestAn?.content?.trim()
                                // The preview follows the same rule as the title, using the
                                // content field and a separate empty string.
                                val annPreview = when {
                                    annLoading -> stringResource(R.string.home_announcement_loading)
                                    !latestContent.isNullOrEmpty() -> latestContent
                                    else -> stringResource(R.string.announcement_empty)
                                }
                                HomeAnnouncementCard(
                                    headline = annTitle,
                                    bodyPreview = annPreview,
                                    loading = annLoading,
                                    onClick = onAnnouncementClick,
                                )
                            }
                        }
                        // Keys join code and id, so a row keeps its state when the list reorders.
                        // LazyColumn throws on duplicate keys, so each code and id pair must be
                        // unique. The single contentType lets academy rows reuse each other's
                        // compositions.
                        items(
                            items = ui.items,
                            key = { it.code + "_" + it.id },
                            contentType = { "academy" },
                        ) { row ->
                            AcademyInstituteRow(
                                dto = row,
                                onClick = { onOpenAcademy(row.code) },
                            )
                        }
                    }
                    // Placed after the list in the Box so it draws on top. The lambda form of
                    // offset applies barOffsetPx during layout, so sliding does not recompose the
                    // bar itself.
                    HomeTopBar(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopStart)
                            .offset { IntOffset(x = 0, y = barOffsetPx.roundToInt()) }
                            .onGloballyPositioned { coords ->
                                val h = coords.size.height.toFloat()
                                // The state is written only on a real size change, which avoids a
                                // state write and re-read on every layout pass.
                                if (h != topBarHeightPx) {
                                    topBarHeightPx = h
                                }
                            },
                        onSearchClick = onSearchClick,
                        onSettingsClick = onSettingsClick,
                        onTitleClick = onTitleClick,
                    )
                    // Bound to ui.loading alone, so banner or announcement loading does not spin
                    // it. The top padding places it below the visible part of the bar.
                    PullRefreshIndicator(
                        refreshing = ui.loading,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = listTopPad),
                    )
                }
            }
        }
    }
}

/**
 * Opens a banner's link with an ACTION_VIEW intent. A null or blank targetUrl does nothing, and
 * runCatching discards any exception from startActivity, such as when no app can handle the URI.
 */
private fun openBanner(banner: ClientBannerDto, context: Context) {
    val raw = banner.targetUrl?.trim().orEmpty()
    if (raw.isBlank()) return
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw))) }
}

/**
 * One tappable academy card with a square logo box on the left and the name and introduction on
 * the right.
 */
@Composable
internal fun AcademyInstituteRow(
    dto: AcademyDto,
    onClick: () -> Unit,
) {
    val ext = LocalHomePalette.current
    val context = LocalContext.current
    // The DTO's logo value goes through ApiConstants.absoluteUrl before Coil loads it.
    val logoUrl = ApiConstants.absoluteUrl(dto.logo)
    HomeClickableCard(onClick = onClick) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Card(
                modifier = Modifier.size(HomeUiTokens.logoBoxSize),
                shape = RoundedCornerShape(HomeUiTokens.cardRadius),
                colors = CardDefaults.cardColors(containerColor = ext.collegeImageBg),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fit keeps the logo's aspect ratio inside the padded box, and crossfade fades
                    // it in once it loads.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(logoUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = dto.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // weight(1f) gives the text column all the remaining width, so long names wrap and
            // ellipsize instead of pushing past the card.
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is capped at two lines and ends with an ellipsis when longer.
                Text(
                    text = dto.name,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = ext.collegeTitle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null introduction shows empty text, but the 2dp top padding is still applied.
                // Longer text is cut to four lines.
                Text(
                    text = dto.introduction ?: "",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

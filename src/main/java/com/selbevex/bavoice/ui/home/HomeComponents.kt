/*
 * Builds the home screen's composables: a top bar with a title and two icon buttons, a placeholder
 * banner, a shimmer loading box, a server-fed banner carousel, an announcement card and a generic
 * clickable card. Colors come from the palette in LocalHomePalette and sizes from HomeUiTokens.
 * The composables hold no state of their own beyond Compose remember, pager and animation state,
 * and they pass taps to the caller's lambdas. The carousel carries most of the logic: it picks a
 * shimmer, a blank card or a pager from loading and items, runs a coroutine that advances the
 * pager every four seconds, and sizes indicator dots to the scroll position.
 */
package com.selbevex.bavoice.ui.home

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.model.ClientBannerDto
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import com.selbevex.bavoice.ui.theme.isUiInDarkTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.math.abs

/**
 * Lays out the title at the start and the search and settings buttons at the end, then a 4dp fade
 * strip under the surface. The caller's modifier goes on the outer column, so it covers the strip
 * too. onTitleClick defaults to a no-op, so the title takes taps but does nothing unless the
 * caller passes a handler.
 */
@Composable
fun HomeTopBar(
    modifier: Modifier = Modifier,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onTitleClick: () -> Unit = {},
) {
    val p = LocalHomePalette.current
    val topBarColor = MaterialTheme.colorScheme.background
    // Top stop of the fade strip below the bar: onSurface at 10% alpha, fading to transparent.
    val gradTop = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
    Column(modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = topBarColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = HomeUiTokens.padH,
                        vertical = HomeUiTokens.padVToolbar,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the title calls onTitleClick with indication set to null, so no ripple
                // shows. The interaction source is remembered so the same instance is kept across
                // recompositions.
                Text(
                    text = stringResource(R.string.home_app_title),
                    color = p.bavoiceText,
                    fontWeight = FontWeight.Bold,
                    fontSize = 25.sp,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = onTitleClick,
                        indication = null,
                    ),
                )
                // The weighted spacer takes all the width left over, which pushes both icon cards
                // to the end of the row whatever the title's length.
                Spacer(Modifier.weight(1f))
                HomeToolbarIconCard(onClick = onSearchClick) {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = stringResource(R.string.cd_search),
                        tint = p.bavoiceText,
                        modifier = Modifier.size(HomeUiTokens.toolbarIconSize),
                    )
                }
                Spacer(Modifier.size(10.dp))
                HomeToolbarIconCard(onClick = onSettingsClick) {
                    Icon(
                        Icons.Outlined.Settings,
                        contentDescription = stringResource(R.string.cd_settings),
                        tint = p.bavoiceText,
                        modifier = Modifier.size(HomeUiTokens.toolbarIconSize),
                    )
                }
            }
        }
        // The surface has zero tonal and shadow elevation, so this 4dp gradient strip is what
        // visually separates the bar from the content below it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(gradTop, Color.Transparent),
                    ),
                ),
        )
    }
}

/**
 * Square button of iconCardSize with the card radius. The modifier order matters: clip comes
 * before background and clickable, so both the fill and the press ripple are cut to the rounded
 * shape. Moving clip after clickable would let the ripple draw square corners.
 */
@Composable
private fun HomeToolbarIconCard(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val p = LocalHomePalette.current
    val shape = RoundedCornerShape(HomeUiTokens.cardRadius)
    Box(
        modifier = Modifier
            .size(HomeUiTokens.iconCardSize)
            .clip(shape)
            .background(p.toolbarIconCardBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Placeholder banner — same border / aspect / corners as [HomeBannerCarousel]. */
@Composable
fun HomeBannerCard(modifier: Modifier = Modifier) {
    val p = LocalHomePalette.current
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(HomeUiTokens.cardRadius),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(HomeUiTokens.bannerStroke, p.bannerBorder),
    ) {
        // The inner box clips its gradient to the same radius as the card, so the fill stays
        // inside the rounded border. It has no content.
        Box(
            Modifier
                .fillMaxWidth()
                .height(HomeUiTokens.bannerHeight)
                .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF3065A9),
                            Color(0xFF4B6FA0),
                            Color(0xFF5B7F8E),
                        ),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
        }
    }
}

/** Shimmer placeholder shown while banners are loading. */
@Composable
internal fun BannerLoadingPlaceholder(modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val transition = rememberInfiniteTransition(label = "bannerLoadingShimmer")
    // progress runs from 0 to 1 over 1100 ms and then restarts at 0, since infiniteRepeatable
    // defaults to RepeatMode.Restart. The highlight therefore sweeps one way and jumps back.
    val progress = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_100),
        ),
        label = "bannerLoadingProgress",
    )
    // In dark mode the base is a low surface container with a faint white highlight. Otherwise the
    // base is a fixed light color with a strong white highlight.
    val baseColor = if (isUiInDarkTheme(scheme)) scheme.surfaceContainerLow else Color(0xFFEEF2F6)
    val highlightColor = if (isUiInDarkTheme(scheme)) {
        Color.White.copy(alpha = 0.10f)
    } else {
        Color.White.copy(alpha = 0.80f)
    }
    // progress.value is read inside the drawWithCache block, not during composition, so each
    // animation frame only rebuilds the brush and redraws without recomposing. The box has no
    // content, so its size comes entirely from the caller's modifier.
    Box(
        modifier = modifier.drawWithCache {
            val width = size.width
            val height = size.height
            // The gradient spans one width diagonally, with the highlight at the middle of five
            // evenly spaced stops. For width 400: progress 0 gives shimmerX -400 and a highlight
            // centre at x -200, 0.5 gives 0 and 200, and 1 gives 400 and 600. The highlight thus
            // enters from the left and leaves past the right edge, and the clamped edges show
            // baseColor.
            val shimmerX = (2f * width * progress.value) - width
            val brush = Brush.linearGradient(
                colors = listOf(
                    baseColor,
                    baseColor,
                    highlightColor,
                    baseColor,
                    baseColor,
                ),
                start = Offset(shimmerX, 0f),
                end = Offset(shimmerX + width, height),
            )
            onDrawBehind {
                drawRect(brush)
            }
        },
    )
}

/**
 * Server-driven banner card on the home screen.
 *
 * Shows a shimmer while [loading] with no [items], stays a blank fixed-height container when
 * [items] is empty, and otherwise pages through [items] in a [HorizontalPager], with indicator
 * dots when there is more than one.
 */
@Composable
fun HomeBannerCarousel(
    modifier: Modifier = Modifier,
    items: List<ClientBannerDto>,
    loading: Boolean,
    onBannerClick: (ClientBannerDto) -> Unit = {},
) {
    val p = LocalHomePalette.current
    val shape = RoundedCornerShape(HomeUiTokens.cardRadius)
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(HomeUiTokens.bannerStroke, p.bannerBorder),
    ) {
        // The fixed bannerHeight and the clip to the card shape apply in every state. Shimmer,
        // blank card and pager all fill the same rounded area, and the card keeps its size when
        // items arrive or disappear.
        Box(
            Modifier
                .fillMaxWidth()
                .height(HomeUiTokens.bannerHeight)
                .clip(shape),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The shimmer shows only while loading with nothing to display. Once items exist,
                // a further load keeps the current pages on screen instead of the shimmer.
                loading && items.isEmpty() -> {
                    BannerLoadingPlaceholder(Modifier.fillMaxSize())
                }
                items.isEmpty() -> {
                    // Empty state: card stays visible but blank.
                }
                else -> {
                    val ctx = LocalContext.current
                    // The pager state is remembered inside this branch. It is dropped when items
                    // become empty, and a new one starting at page 0 is made when items return.
                    val pagerState = rememberPagerState(pageCount = { items.size })
                    // Used when a banner has no usable image URL or when its image fails to load.
                    val fallbackBrush = Brush.linearGradient(
                        listOf(
                            Color(0xFF4A90D9),
                            Color(0xFF6BA3E0),
                            Color(0xFF8EB8E5),
                        ),
                    )

                    // Auto-scroll through the pages.
                    LaunchedEffect(items) {
                        // The effect is keyed on items, so a list that differs cancels this loop
                        // and starts a fresh one. With a single item nothing is scheduled and the
                        // coroutine ends at once.
                        if (items.size > 1) {
                            while (true) {
                                delay(4_000)
                                // After the last page this wraps to 0, and the pager animates
                                // backward across every page to get there. currentPage is read
                                // fresh on each tick, so a manual swipe changes where the next
                                // step starts, but not the 4-second cadence.
                                // A touch or drag on the pager cancels this lower-priority
                                // scroll; the loop goes on unless the effect itself has ended.
                                try {
                                    // With 3 items the steps are 0 to 1, 1 to 2, and 2 to (3 % 3)
                                    // = 0.
                                    pagerState.animateScrollToPage((pagerState.currentPage + 1) % items.size)
                                } catch (e: CancellationException) {
                                    // ensureActive throws again when this coroutine's own job has
                                    // been cancelled, which ends the loop. When only the scroll
                                    // animation was interrupted, the job is still active, so the
                                    // call returns and the next delay starts.
                                    ensureActive()
                                }
                            }
                        }
                    }

                    // Each page takes taps without a ripple and passes its own banner to
                    // onBannerClick. page always lies in 0 until items.size, because the pager's
                    // count is read from the same list.
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                        val banner = items[page]
                        // The result may be null or blank. Either case skips the image request and
                        // draws the fallback gradient.
                        val imageUrl = ApiConstants.absoluteUrl(banner.imageUrl)
                        Box(
                            Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    onBannerClick(banner)
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (!imageUrl.isNullOrBlank()) {
                                // Once loaded, the Coil request crossfades in. While it loads, the
                                // page shows the same shimmer used for the whole card, and on
                                // error it shows the fallback gradient. Crop fills the page and
                                // trims whatever overflows the banner's shape.
                                SubcomposeAsyncImage(
                                    model = ImageRequest.Builder(ctx)
                                        .data(imageUrl)
                                        .crossfade(true)
                                        .build(),
                                    contentDescription = banner.title,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                    loading = {
                                        BannerLoadingPlaceholder(Modifier.fillMaxSize())
                                    },
                                    error = {
                                        Box(Modifier.fillMaxSize().background(fallbackBrush))
                                    },
                                )
                            } else {
                                Box(Modifier.fillMaxSize().background(fallbackBrush))
                            }
                            // Bottom gradient behind the text.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(
                                        Brush.verticalGradient(
                                            colors = listOf(
                                                Color.Transparent,
                                                Color.Transparent,
                                                Color(0xE6000000.toInt()),
                                            ),
                                        ),
                                    ),
                            )
                            // Placed last in the box, so it draws above the image and the dark
                            // gradient, anchored bottom-left with 16dp padding.
                            Column(
                                Modifier
                                    .align(Alignment.BottomStart)
                                    .fillMaxWidth()
                                    .padding(16.dp),
                            ) {
                                // A null or blank title falls back to a string resource, and the
                                // subtitle follows the same rule. The raw title also serves as the
                                // image's content description, where it may be null.
                                Text(
                                    text = banner.title?.takeIf { it.isNotBlank() }
                                        ?: stringResource(R.string.home_banner_title),
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = banner.subtitle?.takeIf { it.isNotBlank() }
                                        ?: stringResource(R.string.home_banner_subtitle),
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                    }

                    // Page indicator dots (only when more than one item).
                    if (items.size > 1) {
                        val pageCount = items.size
                        // At most eight dots are drawn. With more pages, the scroll position is
                        // scaled into dot space, so the dots still track progress through the
                        // whole list.
                        val dotCount = pageCount.coerceAtMost(8)
                        val currentFloat =
                            pagerState.currentPage + pagerState.currentPageOffsetFraction
                        // Example: 16 pages give 8 dots and a factor of 0.5. On page 5, scrolled
                        // halfway to 6, currentFloat is 5.5 and virtualIndex is 2.75. With eight
                        // or fewer pages the factor is 1, and virtualIndex equals the page
                        // position.
                        val virtualIndex = currentFloat * (dotCount.toFloat() / pageCount)
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 12.dp, bottom = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // emphasis is 1 at virtualIndex and falls linearly to 0 one dot away.
                            // Continuing 2.75: dot 3 gets 0.75, giving width 10.5dp and alpha
                            // 0.825, while dot 2 gets 0.25, giving 7.5dp and 0.575. The rest stay
                            // at 6dp and 0.45. RoundedCornerShape(100) is a percentage, so each
                            // dot is a full pill.
                            repeat(dotCount) { i ->
                                val emphasis = (1f - abs(virtualIndex - i)).coerceIn(0f, 1f)
                                val w = lerp(6.dp, 12.dp, emphasis)
                                // The dot nearest the current page grows wider and more opaque.
                                Box(
                                    Modifier
                                        .size(width = w, height = 6.dp)
                                        .clip(RoundedCornerShape(100))
                                        .alpha(0.45f + emphasis * 0.5f)
                                        .background(Color.White),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Announcement card.
 *
 * - [headline] / [bodyPreview] are supplied by the caller.
 * - [loading] shows a small [CircularProgressIndicator] next to the headline.
 * - Tapping anywhere inside the card triggers [onClick].
 */
@Composable
fun HomeAnnouncementCard(
    modifier: Modifier = Modifier,
    headline: String,
    bodyPreview: String,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalHomePalette.current
    // The whole surface is clickable. Its border uses bannerBorder to match the banner cards, but
    // with its own stroke width and radius.
    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(HomeUiTokens.announcementRadius),
        color = p.announcementFill,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(HomeUiTokens.announcementStroke, p.bannerBorder),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A small fixed-size bar in the palette's accentBar color marks the start of the
                // headline.
                Box(
                    Modifier
                        .size(width = 5.dp, height = 15.dp)
                        .background(p.accentBar, RoundedCornerShape(1.dp)),
                )
                Spacer(Modifier.size(8.dp))
                // weight(1f) gives the headline the width left after the bar and spinner. A long
                // headline therefore wraps to two lines and ellipsizes rather than pushing the
                // spinner off the row.
                Text(
                    text = headline,
                    color = p.bavoiceText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spinner and its spacer appear only while loading. When they are absent, the
                // headline's weight lets it take back that width.
                if (loading) {
                    Spacer(Modifier.size(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The body is cut to three lines with an ellipsis, so the card's height stays bounded
            // however long the text is.
            Text(
                text = bodyPreview,
                color = p.bodyText,
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** A full-width card in the home list's rounded shape, clickable on its whole face, as the list rows use it. */
@Composable
fun HomeClickableCard(
    onClick: () -> Unit,
    containerColor: Color = LocalHomePalette.current.collegeCardTint,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip runs before clickable so the ripple follows the rounded corners, and the Card gets the
    // same shape for its own background. containerColor defaults to the palette's collegeCardTint,
    // read in the caller's composition.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(HomeUiTokens.cardRadius),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        content = content,
    )
}

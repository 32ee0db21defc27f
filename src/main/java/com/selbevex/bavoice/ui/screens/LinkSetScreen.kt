/*
 * Shows a paginated list of links from ClientLinkSetViewModel, inside either a Miuix or a
 * Material3 scaffold depending on uiStyle, with both scaffolds sharing one body composable. The
 * view model's state flow feeds LinkSetBody, which picks one of four views: a full-screen spinner,
 * an error with retry, an empty placeholder, or the list with pull-to-refresh. One LazyListState
 * is shared by the list and a scroll watcher, which passes the last visible index to the view
 * model and calls loadMore when shouldLoadMore accepts it. Tapping a row resolves a URL with
 * resolveRedirectUrl and hands it to onOpenWebPage; if no URL resolves, the tap does nothing.
 */
package com.selbevex.bavoice.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.data.model.ClientLinkItemDto
import com.selbevex.bavoice.ui.components.AppMainTabTopBar
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.settings.ClientLinkSetUiState
import com.selbevex.bavoice.ui.settings.ClientLinkSetViewModel
import com.selbevex.bavoice.ui.store.ResourceStoreMiuixTokens
import com.selbevex.bavoice.ui.store.resourceStoreContentPadH
import com.selbevex.bavoice.ui.store.resourceStoreListCardContainerColor
import com.selbevex.bavoice.ui.store.resourceStoreListCardShape
import com.selbevex.bavoice.ui.store.resourceStoreListTitleColor
import kotlinx.coroutines.flow.distinctUntilChanged
import top.yukonga.miuix.kmp.basic.Card as MiuixCard
import top.yukonga.miuix.kmp.basic.Scaffold as MiuixScaffold
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 友链列表页：沿用资源商店列表样式，点击条目通过 onOpenWebPage 打开网页。
 */
@Composable
fun LinkSetScreen(
    uiStyle: AppUiStyle,
    bottomOverlayPadding: Dp,
    onOpenWebPage: (url: String, title: String) -> Unit,
    viewModel: ClientLinkSetViewModel = viewModel(),
) {
    // Collection follows the lifecycle, and each new state emission recomposes the screen with the
    // new ui snapshot.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // Remembered at screen level so the scroll watcher below and the LazyColumn in LinkSetBody
    // observe the same scroll position.
    val listState = rememberLazyListState()
    // Resolved here because the row onClick lambda is not composable and cannot call
    // stringResource itself.
    val linkSetDefaultTitle = stringResource(R.string.settings_linkset_default_title)

    val listEdgeHorizontal = resourceStoreContentPadH(uiStyle)
    // Miuix uses its spacing token; every other style uses a fixed 10dp gap.
    val listItemSpacing =
        if (uiStyle == AppUiStyle.Miuix) ResourceStoreMiuixTokens.listItemSpacing else 10.dp

    // These keys restart the effect whenever the list size or a loading flag changes. The
    // restarted snapshotFlow emits the current last index again, so a page that arrives while the
    // end of the list is still visible gets re-checked instead of being dropped by
    // distinctUntilChanged.
    LaunchedEffect(
        listState,
        ui.links.size,
        ui.hasMore,
        ui.loadingMore,
        ui.loading,
    ) {
        // 将最后一个可见项下标交给 ViewModel 判断是否加载下一页
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (!viewModel.shouldLoadMore(lastVisible)) {
                    // The index is -1 when no items are laid out; whether that or any other index
                    // triggers a load is left entirely to shouldLoadMore.
                    return@collect
                }
                // Because distinctUntilChanged drops repeated indices, small scrolls that keep the
                // same last visible item do not call this again within one run of the effect.
                viewModel.loadMore()
            }
    }

    // The bottom padding is applied to the scaffold itself, so both the content and the scaffold
    // background stop bottomOverlayPadding above the bottom edge.
    val outerMod =
        Modifier
            .fillMaxSize()
            .padding(bottom = bottomOverlayPadding)

    // Defined once so both scaffold branches show an identical top bar.
    val pageTopBar: @Composable () -> Unit = {
        AppMainTabTopBar(
            stringResource(R.string.settings_section_links),
            listEdgeHorizontal,
        )
    }

    // The two branches differ only in the scaffold type; the Box and the LinkSetBody arguments are
    // identical, so a change to one branch should be mirrored in the other.
    if (uiStyle == AppUiStyle.Miuix) {
        MiuixScaffold(
            modifier = outerMod,
            topBar = pageTopBar,
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = listEdgeHorizontal),
                contentAlignment = Alignment.TopStart,
            ) {
                // refresh is the single reload path, used by the error retry button, the
                // empty-state tap and pull-to-refresh.
                LinkSetBody(
                    style = uiStyle,
                    ui = ui,
                    listState = listState,
                    linkSetDefaultTitle = linkSetDefaultTitle,
                    listItemSpacing = listItemSpacing,
                    onReload = { viewModel.refresh() },
                    onOpenWebPage = onOpenWebPage,
                )
            }
        }
    } else {
        Scaffold(
            modifier = outerMod,
            topBar = pageTopBar,
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = listEdgeHorizontal),
                contentAlignment = Alignment.TopStart,
            ) {
                LinkSetBody(
                    style = uiStyle,
                    ui = ui,
                    listState = listState,
                    linkSetDefaultTitle = linkSetDefaultTitle,
                    listItemSpacing = listItemSpacing,
                    onReload = { viewModel.refresh() },
                    onOpenWebPage = onOpenWebPage,
                )
            }
        }
    }
}

/**
 * The opt-in is required for the material pullRefresh APIs used in the list branch.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun LinkSetBody(
    style: AppUiStyle,
    ui: ClientLinkSetUiState,
    listState: LazyListState,
    linkSetDefaultTitle: String,
    listItemSpacing: Dp,
    onReload: () -> Unit,
    onOpenWebPage: (url: String, title: String) -> Unit,
) {
    // Branches are tested top to bottom, so order matters: with links empty, loading=true and
    // error set, the spinner wins. Once any links exist, neither loading nor an error replaces the
    // list.
    when {
        ui.loading && ui.links.isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
        // The error message is only shown while there are no links; an error raised after a page
        // has loaded leaves the list as it is.
        ui.error != null && ui.links.isEmpty() -> {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = ui.error.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onReload) {
                    Text(stringResource(R.string.resource_store_retry))
                }
            }
        }
        // Reached only when the list is empty and there is neither loading nor an error; the whole
        // area is clickable to reload.
        ui.links.isEmpty() -> {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clickable { onReload() },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painterResource(R.drawable.ic_nodata_available),
                        contentDescription = null,
                        modifier =
                            Modifier.size(160.dp),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.settings_linkset_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text =
                            stringResource(
                                R.string.resource_store_list_empty_tap_reload,
                            ),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        else -> {
            // The previous branch already caught an empty list, so links are non-empty here and
            // this is effectively ui.loading.
            val isRefreshing = ui.loading && ui.links.isNotEmpty()
            // The indicator stays visible while isRefreshing is true; a pull calls onReload, and
            // the state from the view model ends the spinner.
            val pullRefreshState =
                rememberPullRefreshState(
                    refreshing = isRefreshing,
                    onRefresh = onReload,
                )
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .pullRefresh(pullRefreshState),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding =
                        PaddingValues(
                            top = 12.dp,
                            bottom = 24.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(listItemSpacing),
                ) {
                    // Lazy keys must be unique within the list: items without an id fall back to
                    // their hashCode, so two equal id-less items, or repeated ids, would collide.
                    itemsIndexed(
                        items = ui.links,
                        key = { _, link -> link.id ?: link.hashCode() },
                    ) { _, link ->
                        LinkRow(
                            style = style,
                            dto = link,
                            onClick = {
                                val url = resolveRedirectUrl(link)
                                if (url != null) {
                                    // The page title is always the default string, not the item's
                                    // own title; a null URL makes the tap do nothing.
                                    onOpenWebPage(url, linkSetDefaultTitle)
                                }
                            },
                        )
                    }
                    // The footers are list items, so they shift the last visible index passed to
                    // shouldLoadMore: with 20 links and the end footer shown, the last index is
                    // 20.
                    if (ui.loadingMore) {
                        item(key = "loading_more_footer") {
                            ResourceStoreListFooter()
                        }
                    }
                    // The end footer appears only when no more pages exist and no load is running.
                    // With hasMore true and loadingMore false, neither footer is shown.
                    if (!ui.hasMore && !ui.loadingMore) {
                        item(key = "list_end_footer") {
                            ResourceStoreListFooter(endReached = true)
                        }
                    }
                }
                // Declared after the LazyColumn so it draws above the list in the Box.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
    }
}

/**
 * Builds one clickable card for a link, choosing a Miuix or Material3 card by style and sharing
 * LinkRowContent for the inner layout.
 */
@Composable
internal fun LinkRow(
    style: AppUiStyle,
    dto: ClientLinkItemDto,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    // Passed on as String?, and a null value makes the image request fall back to the launcher
    // icon.
    val iconUrl = ApiConstants.absoluteUrl(dto.icon)
    val cardShape = resourceStoreListCardShape(style)
    val blockBg = resourceStoreListCardContainerColor(style)

    // clip comes before clickable so the ripple is confined to the card shape instead of the
    // rectangular bounds.
    val clickableModifier = Modifier
        .fillMaxWidth()
        .clip(cardShape)
        .clickable(onClick = onClick)

    // In Miuix dark theme the card gets a 1dp outline at 30% alpha; in light theme no border is
    // added.
    if (style == AppUiStyle.Miuix) {
        MiuixCard(
            modifier = clickableModifier
                .then(
                    if (isSystemInDarkTheme()) {
                        Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), cardShape)
                    } else {
                        Modifier
                    }
                ),
            content = { LinkRowContent(style, dto, iconUrl, ctx) },
        )
    } else {
        // The Material card takes its shape and colour from the resource store helpers and has
        // zero elevation, so it renders flat.
        Card(
            modifier = clickableModifier,
            shape = cardShape,
            colors = CardDefaults.cardColors(
                containerColor = blockBg,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
            content = { LinkRowContent(style, dto, iconUrl, ctx) },
        )
    }
}

@Composable
private fun LinkRowContent(
    style: AppUiStyle,
    dto: ClientLinkItemDto,
    iconUrl: String?,
    ctx: Context,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(HomeUiTokens.logoBoxSize)
                .clip(RoundedCornerShape(HomeUiTokens.cardRadius)),
            contentAlignment = Alignment.Center,
        ) {
            // The launcher icon serves as the fallback when iconUrl is null, as the placeholder
            // while loading and as the error image.
            val req = ImageRequest.Builder(ctx)
                .data(iconUrl ?: R.mipmap.ic_launcher)
                .crossfade(true)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .build()
            // Scaling by 1.18 with Crop enlarges the icon past the box, and the Box's rounded clip
            // trims the overflow at the edges.
            AsyncImage(
                model = req,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .scale(1.18f),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null or blank title falls back to the default title string and is cut to two lines
            // with an ellipsis.
            Text(
                dto.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.settings_linkset_default_title),
                color = resourceStoreListTitleColor(style),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = when (style) {
                    // This when is used as a value with no else branch, so it must cover every
                    // AppUiStyle; adding a style will not compile until a branch is added here.
                    AppUiStyle.Miuix -> MiuixTheme.textStyles.main
                    AppUiStyle.Standard -> MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
                },
            )
            // A null or blank description shows the no-intro string, capped at four lines.
            Text(
                dto.content?.takeIf { it.isNotBlank() } ?: stringResource(R.string.resource_store_no_intro),
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
    }
}

/**
 * 优先 redirect_mode 对应 entry_urls 字段，再回退 entry_url / target_url。
 */
internal fun resolveRedirectUrl(link: ClientLinkItemDto): String? {
    // The mode is trimmed and lowercased, so " Ask " matches "ask"; a null mode becomes an empty
    // string and takes the else branch.
    val mode = link.redirectMode?.trim()?.lowercase().orEmpty()
    // Each candidate is trimmed and a blank one counts as missing. For example, mode "post" with a
    // blank post URL and an entry URL of "x" resolves to "x". An unknown mode such as "foo" goes
    // straight to the entry URL, then entryUrl, then targetUrl.
    val fromUrls =
        when (mode) {
            "direct" -> link.entryUrls?.direct
            "ask" -> link.entryUrls?.ask
            "post" -> link.entryUrls?.post
            "countdown" -> link.entryUrls?.countdown
            else -> link.entryUrls?.entry ?: link.entryUrl
        }?.trim()?.takeIf { it.isNotEmpty() }
            ?: link.entryUrls?.entry?.trim()?.takeIf { it.isNotEmpty() }
            ?: link.entryUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: link.targetUrl?.trim()?.takeIf { it.isNotEmpty() }
    // fromUrls is null when every candidate is null or blank; the result of absoluteUrl then
    // decides whether a tap opens anything.
    return ApiConstants.absoluteUrl(fromUrls)
}

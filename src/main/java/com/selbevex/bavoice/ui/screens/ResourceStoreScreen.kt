/*
 * Renders the resource store tab: a paged list of resource packs with pull-to-refresh and
 * scroll-driven paging, a detail view that takes the list's place, and a bottom sheet of download
 * tasks. ResourceStoreScreen collects the view model's state, toast and download task flows, then
 * passes that snapshot down to private composables. Those composables only draw it and send taps
 * back as view model calls, which emit new state and recompose the screen. The detail view is
 * shown while a detail is loaded, loading or failed, and the back button, the top bar's back icon
 * and the body all use that same test. The download UI reads the task list from the view model's
 * downloadManager, and the detail view shows the newest task for its pack.
 */
package com.selbevex.bavoice.ui.screens

import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import com.selbevex.bavoice.data.ResourcePackDownloadPhase
import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.data.model.ResourcePackStoreItemDto
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppMainTabTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.store.ResourceStoreMiuixTokens
import com.selbevex.bavoice.ui.store.ResourceStoreOverflowMenu
import com.selbevex.bavoice.ui.store.ResourceStoreSurfaceCard
import com.selbevex.bavoice.ui.store.ResourceStoreUiState
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel
import com.selbevex.bavoice.ui.store.resourceStoreAccentBarColor
import com.selbevex.bavoice.ui.store.resourceStoreContentPadH
import com.selbevex.bavoice.ui.store.resourceStoreListCardContainerColor
import com.selbevex.bavoice.ui.store.resourceStoreListCardShape
import com.selbevex.bavoice.ui.store.resourceStoreListTitleColor
import kotlinx.coroutines.flow.distinctUntilChanged
import top.yukonga.miuix.kmp.basic.Card as MiuixCard
import top.yukonga.miuix.kmp.basic.Scaffold as MiuixScaffold
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 资源商店页：资源包列表（下拉刷新、滚动加载更多）、详情（点赞、评论、下载）与下载任务面板。
 */
@Composable
fun ResourceStoreScreen(
    uiStyle: AppUiStyle,
    bottomContentPadding: Dp,
    onOpenResourcePackMake: () -> Unit,
    onOpenResourcePackUpload: () -> Unit,
    viewModel: ResourceStoreViewModel = viewModel(),
) {
    // Collected with the lifecycle, so the screen stops reading state while its lifecycle is below
    // the started state and resumes from the latest value afterwards.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()
    // This one task list feeds both the detail view's download section and the task sheet, so both
    // always show the same task phases.
    val tasks by viewModel.downloadManager.tasks.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // The menu flag uses plain remember and closes on recreation, while showTasks is saveable, so
    // an open task sheet reopens after a configuration change.
    var menuExpanded by remember { mutableStateOf(false) }
    var showTasks by rememberSaveable { mutableStateOf(false) }
    val listEdgeHorizontal = resourceStoreContentPadH(uiStyle)

    // Keyed on the message, so each new non-null toast is shown once. If the same text arrives
    // while the key is still equal, the effect does not run again.
    LaunchedEffect(toast) {
        val msg = toast ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        viewModel.consumeToast()
    }
    // Keyed like LinkSetScreen, so a page that fits on screen is checked again after it loads.
    LaunchedEffect(listState, ui.items.size, ui.hasMore, ui.loadingMore, ui.loading) {
        // Reports the last visible index, or -1 when nothing is laid out, which the collector
        // ignores. distinctUntilChanged keeps small scrolls within one item from calling loadMore
        // again with the same index.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect(ResourceStoreLoadMoreCollector(viewModel))
    }

    // The detail view opens as soon as loading starts or an error is set, even with no detail
    // object yet, so the detail body must handle a null detail.
    val detailOpen = ui.detail != null || ui.detailLoading || ui.detailError != null
    // Enabled only in detail mode, so back closes the detail first. On the list, the back press
    // passes on to other handlers.
    BackHandler(enabled = detailOpen) { viewModel.clearDetail() }

    val outerMod = Modifier
        .fillMaxSize()
        .padding(bottom = bottomContentPadding)
    // One top bar lambda serves both scaffold styles. Its contents switch between the detail's
    // back-button bar and the main tab bar by the same detailOpen flag as the body.
    val topBar: @Composable () -> Unit = {
        if (detailOpen) {
            // A null or blank pack name falls back to the untitled string, because ifBlank turns
            // blank into null before the elvis operator.
            AppLiquidTopBar(
                title = {
                    AppTopBarTitle(ui.detail?.packName?.ifBlank { null } ?: stringResource(R.string.resource_store_untitled))
                },
                navigationIcon = {
                    AppTopBarBackButton(onClick = { viewModel.clearDetail() }, contentDescription = stringResource(R.string.cd_back))
                },
            )
        } else {
            // The tab bar holds the overflow menu, whose entries open pack creation, pack upload
            // or the task sheet.
            AppMainTabTopBar(stringResource(R.string.tab_store), listEdgeHorizontal) {
                ResourceStoreOverflowMenu(
                    uiStyle = uiStyle,
                    menuExpanded = menuExpanded,
                    onMenuExpandedChange = { menuExpanded = it },
                    onMenuCreate = onOpenResourcePackMake,
                    onMenuUpload = onOpenResourcePackUpload,
                    onMenuTasks = { showTasks = true },
                )
                // This trailing spacer matches the list's horizontal edge padding, so the menu
                // lines up with the cards below it.
                Spacer(modifier = Modifier.width(listEdgeHorizontal))
            }
        }
    }
    // The scaffold's inner padding is applied before the horizontal edge padding, so the list and
    // the detail share the same margins under the top bar.
    val body: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = listEdgeHorizontal),
        ) {
            if (detailOpen) {
                // Picks the newest task for the open pack: for example, tasks for pack 5 created
                // at 100 and 200 give the one created at 200. With no matching task the section
                // gets null and shows the plain download button.
                ResourcePackDetailBody(uiStyle, ui, tasks.filter { it.packId == ui.detail?.id }.maxByOrNull { it.createdAt }, viewModel)
            } else {
                ResourceStoreListBody(uiStyle, ui, listState, viewModel)
            }
        }
    }
    // Both scaffold variants get the same modifier, top bar, background and body; only the
    // scaffold implementation differs by style.
    if (uiStyle == AppUiStyle.Miuix) {
        MiuixScaffold(modifier = outerMod, topBar = topBar, containerColor = MaterialTheme.colorScheme.background, content = body)
    } else {
        Scaffold(modifier = outerMod, topBar = topBar, containerColor = MaterialTheme.colorScheme.background, content = body)
    }

    if (showTasks) {
        // With dragHandle set to null, the sheet's built-in handle is not drawn, so only the
        // handle added as the first list item is visible.
        ModalBottomSheet(onDismissRequest = { showTasks = false }, dragHandle = null) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The handle is a list item here, so it scrolls along with the sheet's contents.
                item { ModalSheetDragHandle() }
                item {
                    Text(stringResource(R.string.resource_store_task_list_title), style = MaterialTheme.typography.titleMedium)
                }
                // With no tasks, an empty notice is added after the title; the items call below
                // then adds nothing.
                if (tasks.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.resource_store_task_list_empty),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Rows are keyed by taskId, so a row keeps its identity when tasks are added,
                // removed or reordered.
                items(tasks, key = { it.taskId }) { task ->
                    DownloadTaskRow(
                        uiStyle = uiStyle,
                        item = task,
                        onPause = { viewModel.pauseDownloadTask(task.taskId) },
                        onResume = { viewModel.resumeDownloadTask(task.taskId) },
                        onStop = { viewModel.stopDownloadTask(task.taskId) },
                        onRemove = { viewModel.removeDownloadTask(task.taskId) },
                        onRetry = {
                            with(viewModel.downloadManager) {
                                // A resumable failure continues the existing task by id instead of starting over.
                                if (canResumeAfterFailure(task)) {
                                    viewModel.resumeDownloadTask(task.taskId)
                                } else {
                                    // For a failure that cannot resume, a new download starts from
                                    // the pack id. The pack name is passed twice, and the literal
                                    // "pack" replaces it when it is blank.
                                    startDownload(task.packId, task.packName.ifBlank { "pack" }, task.packName.ifBlank { "pack" })
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Picks one of four bodies in order. A first load with no items shows a spinner, an error with no
 * items shows the message and a retry, and an empty result shows a tap-to-reload notice. Anything
 * else shows the list. Because each test checks for empty items, an error or reload that happens
 * while items exist keeps the list on screen.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun ResourceStoreListBody(
    uiStyle: AppUiStyle,
    ui: ResourceStoreUiState,
    listState: androidx.compose.foundation.lazy.LazyListState,
    viewModel: ResourceStoreViewModel,
) {
    val statIconTint = MaterialTheme.colorScheme.onSurfaceVariant
    // Miuix uses its own token for the gap between cards, and the standard style uses 10dp.
    val listItemSpacing = if (uiStyle == AppUiStyle.Miuix) ResourceStoreMiuixTokens.listItemSpacing else 10.dp
    when {
        // The full-screen spinner appears only on the first load. A reload with items present uses
        // the pull-refresh indicator below instead.
        ui.loading && ui.items.isEmpty() -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // This branch is checked before the empty branch, so a failed first load shows its error
        // and not the empty notice.
        ui.errorMessage != null && ui.items.isEmpty() -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(ui.errorMessage, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(16.dp))
                // Retry calls the same refresh as pull-to-refresh.
                Button(onClick = { viewModel.refresh() }) {
                    Text(stringResource(R.string.resource_store_retry))
                }
            }
        }
        // Reached only when nothing is loading and there is no error. The whole area is clickable
        // and reloads.
        ui.items.isEmpty() -> {
            Column(
                modifier = Modifier.fillMaxSize().clickable { viewModel.refresh() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.resource_store_list_empty), style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(stringResource(R.string.resource_store_list_empty_tap_reload), color = MaterialTheme.colorScheme.primary)
            }
        }
        else -> {
            // refreshing is bound to ui.loading, so the indicator stays visible for as long as the
            // view model reports a reload, whether the user started it by pulling or not.
            val pullRefreshState = rememberPullRefreshState(refreshing = ui.loading, onRefresh = { viewModel.refresh() })
            Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(listItemSpacing),
                ) {
                    // Items are keyed by pack id, so appending a page keeps the scroll position
                    // and card state. LazyColumn requires these ids to be unique across all loaded
                    // pages.
                    itemsIndexed(ui.items, key = { _, item -> item.id }) { _, item ->
                        ResourcePackListCard(
                            uiStyle = uiStyle,
                            item = item,
                            statIconTint = statIconTint,
                            onClick = { viewModel.openDetail(item.id) },
                        )
                    }
                    // The spinner footer shows while a page is loading; the later index of this
                    // footer also counts toward the load-more threshold.
                    if (ui.loadingMore) {
                        item(key = "loading_more_footer") { ResourceStoreListFooter() }
                    }
                    // The end footer needs both no more pages and no load in progress, so it never
                    // appears together with the spinner footer.
                    if (!ui.hasMore && !ui.loadingMore) {
                        item(key = "list_end_footer") { ResourceStoreListFooter(endReached = true) }
                    }
                }
                // Drawn after the list inside the Box, so the indicator sits on top of the cards
                // at the top center.
                PullRefreshIndicator(ui.loading, pullRefreshState, Modifier.align(Alignment.TopCenter))
            }
        }
    }
}

/** 列表底部：加载中显示转圈，到底显示「没有更多了」。 */
@Composable
internal fun ResourceStoreListFooter(endReached: Boolean = false) {
    // With endReached the footer is a centered end-of-list text; otherwise it is a small centered
    // spinner. The list and the comments both use it for loading states.
    if (endReached) {
        Text(
            stringResource(R.string.resource_store_list_end_reached),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 20.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    } else {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
    }
}

@Composable
private fun ResourcePackListCard(
    uiStyle: AppUiStyle,
    item: ResourcePackStoreItemDto,
    statIconTint: Color,
    onClick: () -> Unit,
) {
    val cardShape = resourceStoreListCardShape(uiStyle)
    // The clip is applied before clickable, so the touch ripple is limited to the card's rounded
    // shape.
    val clickableModifier = Modifier
        .fillMaxWidth()
        .clip(cardShape)
        .clickable(onClick = onClick)
    val content: @Composable () -> Unit = {
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Cover thumbnails are 80dp squares with rounded corners; PackCover crops images to
            // fill this size.
            PackCover(item.coverImage, Modifier.size(80.dp).clip(RoundedCornerShape(9.dp)))
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(
                    item.packName?.ifBlank { null } ?: stringResource(R.string.resource_store_untitled),
                    color = resourceStoreListTitleColor(uiStyle),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = when (uiStyle) {
                        AppUiStyle.Miuix -> MiuixTheme.textStyles.main
                        AppUiStyle.Standard -> MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
                    },
                )
                // The introduction is limited to two lines with an ellipsis. A null or blank
                // introduction shows the no-introduction string.
                Text(
                    item.introduction?.ifBlank { null } ?: stringResource(R.string.resource_store_no_intro),
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Null counts from the server are shown as 0.
                    PackStat(Icons.Outlined.Visibility, item.viewCount ?: 0, statIconTint)
                    PackStat(Icons.Outlined.ThumbUp, item.likeCount ?: 0, statIconTint)
                    PackStat(Icons.Outlined.ChatBubbleOutline, item.commentCount ?: 0, statIconTint)
                }
            }
        }
    }
    // The Miuix card gets a thin outline at 30 percent alpha only in dark theme, so it stands out
    // from the dark background. In light theme the modifier is left unchanged.
    if (uiStyle == AppUiStyle.Miuix) {
        MiuixCard(
            modifier = clickableModifier.then(
                if (isSystemInDarkTheme()) {
                    Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), cardShape)
                } else {
                    Modifier
                },
            ),
        ) { content() }
    } else {
        // The standard card uses the style's container color and zero elevation, so it is set
        // apart by color and not by shadow.
        Card(
            modifier = clickableModifier,
            shape = cardShape,
            colors = CardDefaults.cardColors(containerColor = resourceStoreListCardContainerColor(uiStyle)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) { content() }
    }
}

/**
 * Emits an icon and a text with no layout of its own, so callers place it inside a Row to keep the
 * pair on one line. The end padding spaces it from the next stat.
 */
@Composable
private fun PackStat(icon: ImageVector, count: Int, tint: Color) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
    Text(
        count.toString(),
        modifier = Modifier.padding(start = 3.dp, end = 12.dp),
        color = tint,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun PackCover(path: String?, modifier: Modifier) {
    // A missing cover shows the launcher icon, which is also the placeholder and the error image.
    val req = ImageRequest.Builder(LocalContext.current)
        .data(ApiConstants.absoluteUrl(path) ?: R.mipmap.ic_launcher)
        .crossfade(true)
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)
        .build()
    // Crop fills the caller's size and clip, cutting off the overflow instead of letterboxing.
    AsyncImage(model = req, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/**
 * Draws the open pack's detail as one lazy column: a header with stats and the like button, the
 * download section, the comment input, the comments, and comment paging. A delete confirmation
 * dialog is shown over the column when needed.
 */
@Composable
private fun ResourcePackDetailBody(
    uiStyle: AppUiStyle,
    ui: ResourceStoreUiState,
    task: ResourcePackDownloadTask?,
    viewModel: ResourceStoreViewModel,
) {
    val detail = ui.detail
    // With no detail yet, a spinner shows while loading; otherwise the error text is shown, or an
    // empty text when the error is null.
    if (detail == null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (ui.detailLoading) {
                CircularProgressIndicator()
            } else {
                Text(ui.detailError.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        return
    }
    // The draft is saveable and keyed by pack id, so it survives rotation but resets when another
    // pack is opened. The pending delete below uses plain remember and is dropped on recreation.
    var commentInput by rememberSaveable(detail.id) { mutableStateOf("") }
    var pendingDeleteId by remember { mutableStateOf<Int?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "head") {
            ResourceStoreSurfaceCard(uiStyle) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PackCover(detail.coverImage, Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)))
                        Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(
                                detail.packName?.ifBlank { null } ?: stringResource(R.string.resource_store_untitled),
                                color = resourceStoreListTitleColor(uiStyle),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The view, like and comment counts come from ui and not from the
                                // detail object, so they show whatever the view model last stored.
                                PackStat(Icons.Outlined.Visibility, ui.viewCount, MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text(
                                stringResource(R.string.resource_store_social_counts_fmt, ui.likeCount.toString(), ui.commentCount.toString()),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Text(
                        detail.introduction?.ifBlank { null } ?: stringResource(R.string.resource_store_no_intro),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One button handles both actions: its label follows ui.liked, and each
                        // tap calls toggleLike.
                        FilledTonalButton(onClick = { viewModel.toggleLike() }) {
                            Icon(Icons.Outlined.ThumbUp, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(stringResource(if (ui.liked) R.string.resource_store_unlike else R.string.resource_store_like))
                        }
                    }
                }
            }
        }
        item(key = "download") {
            ResourceStoreSurfaceCard(uiStyle) {
                Column(modifier = Modifier.padding(14.dp)) {
                    DetailDownloadSection(task, viewModel)
                }
            }
        }
        item(key = "comments_head") {
            ResourceStoreSurfaceCard(uiStyle) {
                Column(modifier = Modifier.padding(14.dp)) {
                    // Logged-out users see a notice in place of the input and send button.
                    if (!ui.isLoggedIn) {
                        Text(stringResource(R.string.resource_store_comment_login_required), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        OutlinedTextField(
                            value = commentInput,
                            onValueChange = { commentInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(stringResource(R.string.resource_store_comment_input_hint)) },
                        )
                        // The input is cleared right after postComment is called, before any
                        // result, so a failed post does not restore the text. The button stays
                        // disabled while a post is running or the input is blank.
                        Button(
                            onClick = {
                                viewModel.postComment(commentInput)
                                commentInput = ""
                            },
                            enabled = !ui.postingComment && commentInput.isNotBlank(),
                            modifier = Modifier.align(Alignment.End).padding(top = 8.dp),
                        ) {
                            Text(stringResource(R.string.resource_store_comment_send))
                        }
                    }
                }
            }
        }
        // The loading footer takes the place of the empty notice. The empty notice is shown only
        // to logged-in users, so logged-out users see no text for a pack with no comments.
        if (ui.commentsLoading) {
            item(key = "comments_loading") { ResourceStoreListFooter() }
        } else if (ui.isLoggedIn && ui.comments.isEmpty()) {
            item(key = "comments_empty") {
                Text(
                    stringResource(R.string.resource_store_comment_empty),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The prefixed string keys stay distinct from the fixed item keys such as head and
        // download in this column.
        items(ui.comments, key = { "comment_${it.id}" }) { c ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(width = 3.dp, height = 16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(resourceStoreAccentBarColor(uiStyle)),
                )
                Column(modifier = Modifier.padding(start = 8.dp).weight(1f)) {
                    // The author label uses the nickname, falls back to the username when the
                    // nickname is null or blank, and is empty when both are missing.
                    Text(
                        c.nickname?.ifBlank { null } ?: c.username.orEmpty(),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(c.content.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                    Text(c.createdAt.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                // Only the author sees the delete action on a comment.
                if (ui.currentUserId != null && c.userId == ui.currentUserId) {
                    // This only records the comment id; the dialog below asks for confirmation
                    // before anything is deleted.
                    TextButton(onClick = { pendingDeleteId = c.id }) {
                        Text(stringResource(R.string.resource_store_comment_delete))
                    }
                }
            }
        }
        // The load-more button appears only when more comments exist and no comment page is
        // loading, so repeated taps during a load have no button to hit.
        if (ui.commentsLoadingMore) {
            item(key = "comments_loading_more") { ResourceStoreListFooter() }
        } else if (ui.commentsHasMore) {
            item(key = "comments_more") {
                TextButton(onClick = { viewModel.loadMoreComments() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_load_more))
                }
            }
        }
    }
    // The dialog is open while an id is pending. Confirming clears the id first and then calls
    // deleteComment, so the dialog closes before the request starts.
    pendingDeleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDeleteId = null },
            title = { Text(stringResource(R.string.resource_store_comment_delete_confirm_title)) },
            text = { Text(stringResource(R.string.resource_store_comment_delete_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDeleteId = null
                    viewModel.deleteComment(id)
                }) { Text(stringResource(R.string.resource_store_comment_delete_confirm_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteId = null }) { Text(stringResource(R.string.profile_cancel)) }
            },
        )
    }
}

/**
 * Chooses controls by task phase. No task or a cancelled task shows a download button, and
 * Completed offers remove or download again. Failed shows the error with remove or retry, and the
 * else branch handles Queued, Downloading and Paused. The exhaustive phase list in DownloadTaskRow
 * shows these are the only other phases.
 */
@Composable
private fun DetailDownloadSection(task: ResourcePackDownloadTask?, viewModel: ResourceStoreViewModel) {
    when (task?.phase) {
        null, ResourcePackDownloadPhase.Cancelled -> {
            Button(onClick = { viewModel.startDownloadForDetail() }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.Download, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(R.string.resource_store_download))
            }
        }
        ResourcePackDownloadPhase.Completed -> {
            Text(stringResource(R.string.resource_store_download_done))
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.removeDownloadTask(task.taskId) }) {
                    Text(stringResource(R.string.resource_store_download_remove))
                }
                // Download again goes through reimportFromLocalOrStartDownload and does not start
                // a new task directly.
                Button(onClick = { viewModel.reimportFromLocalOrStartDownload() }) {
                    Text(stringResource(R.string.resource_store_download_again))
                }
            }
        }
        ResourcePackDownloadPhase.Failed -> {
            Text(task.errorMessage ?: stringResource(R.string.resource_store_phase_failed), color = MaterialTheme.colorScheme.error)
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.removeDownloadTask(task.taskId) }) {
                    Text(stringResource(R.string.resource_store_download_remove))
                }
                // The detail view retries through its own view model method, while the task sheet
                // decides between resume and restart itself.
                Button(onClick = { viewModel.retryDetailDownloadAfterFailure() }) {
                    Text(stringResource(R.string.resource_store_retry))
                }
            }
        }
        else -> {
            DownloadProgress(task)
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Paused shows resume and every other in-progress phase shows pause; stop and
                // remove are always offered here.
                if (task.phase == ResourcePackDownloadPhase.Paused) {
                    OutlinedButton(onClick = { viewModel.resumeDownloadTask(task.taskId) }) {
                        IconLabel(Icons.Outlined.PlayArrow, R.string.resource_store_download_resume)
                    }
                } else {
                    OutlinedButton(onClick = { viewModel.pauseDownloadTask(task.taskId) }) {
                        IconLabel(Icons.Outlined.Pause, R.string.resource_store_download_pause)
                    }
                }
                OutlinedButton(onClick = { viewModel.stopDownloadTask(task.taskId) }) {
                    IconLabel(Icons.Outlined.Stop, R.string.resource_store_download_stop)
                }
                OutlinedButton(onClick = { viewModel.removeDownloadTask(task.taskId) }) {
                    IconLabel(Icons.Outlined.Delete, R.string.resource_store_download_remove)
                }
            }
        }
    }
}

@Composable
private fun IconLabel(icon: ImageVector, label: Int) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(label))
}

/**
 * With a known positive total, the bar is determinate from task.progress and the text shows
 * received against total. Otherwise the bar is indeterminate, or absent when paused, and the text
 * shows only the received size. Sizes are formatted with the platform file-size formatter.
 */
@Composable
private fun DownloadProgress(task: ResourcePackDownloadTask) {
    val context = LocalContext.current
    val total = task.totalBytes
    if (total != null && total > 0) {
        LinearProgressIndicator(progress = { task.progress }, modifier = Modifier.fillMaxWidth())
    } else if (task.phase != ResourcePackDownloadPhase.Paused) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Text(
        if (total != null && total > 0) {
            stringResource(
                R.string.resource_store_download_bytes_fmt,
                Formatter.formatShortFileSize(context, task.receivedBytes),
                Formatter.formatShortFileSize(context, total),
            )
        } else {
            stringResource(R.string.resource_store_download_bytes_received) + " " +
                Formatter.formatShortFileSize(context, task.receivedBytes)
        },
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** 下载任务面板中的一行：名称、状态、进度与按状态给出的操作。 */
@Composable
private fun DownloadTaskRow(
    uiStyle: AppUiStyle,
    item: ResourcePackDownloadTask,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
) {
    ResourceStoreSurfaceCard(uiStyle) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The pack name is limited to one line with an ellipsis, so long names do not push the
            // phase and buttons down.
            Text(item.packName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                stringResource(
                    when (item.phase) {
                        ResourcePackDownloadPhase.Queued -> R.string.resource_store_phase_queued
                        ResourcePackDownloadPhase.Downloading -> R.string.resource_store_phase_downloading
                        ResourcePackDownloadPhase.Paused -> R.string.resource_store_phase_paused
                        ResourcePackDownloadPhase.Completed -> R.string.resource_store_phase_completed
                        ResourcePackDownloadPhase.Failed -> R.string.resource_store_phase_failed
                        ResourcePackDownloadPhase.Cancelled -> R.string.resource_store_phase_cancelled
                    },
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Progress is shown only while downloading or paused; queued, finished and cancelled
            // tasks show no bar.
            if (item.phase == ResourcePackDownloadPhase.Downloading || item.phase == ResourcePackDownloadPhase.Paused) {
                DownloadProgress(item)
            }
            // The error text appears only for failed tasks, so an error message left on a task in
            // any other phase stays hidden.
            item.errorMessage?.takeIf { item.phase == ResourcePackDownloadPhase.Failed }?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(modifier = Modifier.align(Alignment.End)) {
                // Queued can only be stopped, Downloading can pause or stop, Paused can resume or
                // stop, and Failed can retry. Completed and Cancelled get no extra action.
                when (item.phase) {
                    ResourcePackDownloadPhase.Queued -> {
                        TextButton(onClick = onStop) { Text(stringResource(R.string.resource_store_download_stop)) }
                    }
                    ResourcePackDownloadPhase.Downloading -> {
                        TextButton(onClick = onPause) { Text(stringResource(R.string.resource_store_download_pause)) }
                        TextButton(onClick = onStop) { Text(stringResource(R.string.resource_store_download_stop)) }
                    }
                    ResourcePackDownloadPhase.Paused -> {
                        TextButton(onClick = onResume) { Text(stringResource(R.string.resource_store_download_resume)) }
                        TextButton(onClick = onStop) { Text(stringResource(R.string.resource_store_download_stop)) }
                    }
                    ResourcePackDownloadPhase.Failed -> {
                        TextButton(onClick = onRetry) { Text(stringResource(R.string.resource_store_retry)) }
                    }
                    else -> Unit
                }
                // Remove is outside the phase switch, so every task in every phase can be removed
                // from the list.
                TextButton(onClick = onRemove) { Text(stringResource(R.string.resource_store_download_remove)) }
            }
        }
    }
}

@Composable
private fun ModalSheetDragHandle() {
    // The drag handle is wrapped in a full-width box so it stays centered when it is shown as a
    // list item.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BottomSheetDefaults.DragHandle()
    }
}

package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.model.AnnouncementDto
import com.selbevex.bavoice.ui.announcement.AnnouncementHistoryViewModel
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.theme.LocalHomePalette

@Composable
fun AnnouncementHistoryScreen(
    onBack: () -> Unit,
    viewModel: AnnouncementHistoryViewModel = viewModel(),
) {
    val ui by viewModel.state.collectAsStateWithLifecycle()
    var detail by remember { mutableStateOf<AnnouncementDto?>(null) }

    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(stringResource(R.string.announcement_history_title)) },
                navigationIcon = { AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back)) },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
            when {
                ui.listLoading && ui.items.isEmpty() -> CircularProgressIndicator()
                ui.items.isEmpty() && ui.errorMessage != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(ui.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.announcement_retry)) }
                }
                ui.items.isEmpty() -> Text(stringResource(R.string.home_announcement_empty_title))
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    itemsIndexed(ui.items, key = { index, item -> "${item.id ?: "i"}_$index" }) { _, item ->
                        AnnouncementHistoryRow(item, onClick = { detail = item })
                    }
                    item(key = "footer") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            when {
                                ui.listLoadingMore -> CircularProgressIndicator()
                                ui.errorMessage != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(ui.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                                    TextButton(onClick = { viewModel.loadMore() }) { Text(stringResource(R.string.announcement_retry)) }
                                }
                                ui.hasMore -> TextButton(onClick = { viewModel.loadMore() }) { Text(stringResource(R.string.common_load_more)) }
                            }
                        }
                    }
                }
            }
        }
    }

    detail?.let { item ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }) { Text(stringResource(R.string.announcement_detail_close)) }
            },
            title = { Text(item.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.home_announcement_empty_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.author?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.announcement_meta_author) + "：" + it) }
                    item.client?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.announcement_meta_client) + "：" + it) }
                    item.createdAt?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.announcement_detail_time) + "：" + it) }
                    Text(stringResource(R.string.announcement_detail_content_label), fontWeight = FontWeight.Bold)
                    Text(item.content?.takeIf { it.isNotBlank() } ?: stringResource(R.string.announcement_empty))
                }
            },
        )
    }
}

@Composable
private fun AnnouncementHistoryRow(item: AnnouncementDto, onClick: () -> Unit) {
    val p = LocalHomePalette.current
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(HomeUiTokens.announcementRadius),
        color = p.announcementFill,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                item.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.home_announcement_empty_title),
                color = p.bavoiceText,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            item.createdAt?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                item.content.orEmpty(),
                color = p.bodyText,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

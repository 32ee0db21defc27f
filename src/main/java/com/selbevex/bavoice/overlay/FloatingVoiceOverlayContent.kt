package com.selbevex.bavoice.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.model.VoiceLineDto
import java.io.File

/**
 * 悬浮窗内容：收起时为可拖动的圆形按钮；展开后依次为学院、学生（或全局搜索）、台词列表。
 */
@Composable
fun FloatingVoiceOverlayContent(
    controller: FloatingVoiceOverlayController,
    onDrag: (Float, Float) -> Unit,
) {
    val state by controller.state.collectAsState()
    if (!state.panelExpanded) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .pointerInput(Unit) { detectDragGestures { _, drag -> onDrag(drag.x, drag.y) } }
                .clickable { controller.setExpanded(true) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.GraphicEq,
                contentDescription = stringResource(R.string.settings_floating_voice_overlay),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
        return
    }
    Surface(
        modifier = Modifier.width(300.dp).heightIn(max = 440.dp),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OverlayHeader(state, controller, onDrag)
            if (state.panel != FloatingOverlayPanel.AcademyList) {
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = controller::setSearchQuery,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = {
                        Text(
                            stringResource(
                                if (state.panel == FloatingOverlayPanel.VoiceList) {
                                    R.string.floating_overlay_search_lines
                                } else {
                                    R.string.search_hint
                                },
                            ),
                        )
                    },
                )
            }
            if (state.loading || state.voicesLoading || state.qqReplaceInProgress) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            state.qqReplaceStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            OverlayList(state, controller)
        }
    }
}

@Composable
private fun OverlayHeader(
    state: FloatingOverlayUiState,
    controller: FloatingVoiceOverlayController,
    onDrag: (Float, Float) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) { detectDragGestures { _, drag -> onDrag(drag.x, drag.y) } },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.panel != FloatingOverlayPanel.AcademyList) {
            IconButton(onClick = controller::navigateBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.cd_back))
            }
        }
        val title = when (state.panel) {
            FloatingOverlayPanel.VoiceList -> state.selectedPackage?.displayName
            FloatingOverlayPanel.StudentList -> state.selectedAcademy?.displayName
            FloatingOverlayPanel.GlobalStudentSearch -> stringResource(R.string.search_screen_title)
            FloatingOverlayPanel.AcademyList -> null
        } ?: stringResource(R.string.settings_floating_voice_overlay)
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (state.panel == FloatingOverlayPanel.AcademyList) {
            IconButton(onClick = { controller.openGlobalStudentSearch() }) {
                Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.cd_search))
            }
        }
        IconButton(onClick = controller::refreshCurrentPanel) {
            Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.resource_store_refresh))
        }
        IconButton(onClick = { controller.setExpanded(false) }) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.floating_overlay_collapse))
        }
    }
    if (state.panel == FloatingOverlayPanel.VoiceList && state.qqConfigured) {
        FilterChip(
            selected = state.qqReplaceActive,
            onClick = controller::toggleQqReplaceMode,
            label = { Text(stringResource(R.string.qq_voice_replace_enable)) },
        )
    }
}

@Composable
private fun OverlayList(state: FloatingOverlayUiState, controller: FloatingVoiceOverlayController) {
    val query = state.searchQuery
    LazyColumn(Modifier.fillMaxWidth()) {
        when (state.panel) {
            FloatingOverlayPanel.AcademyList -> {
                if (!state.loading && state.academies.isEmpty()) {
                    item { Text(stringResource(R.string.floating_overlay_empty), Modifier.padding(12.dp)) }
                }
                items(state.academies, key = { it.code }) { academy ->
                    AcademyRow(academy, onClick = { controller.openAcademy(academy) })
                }
            }
            FloatingOverlayPanel.StudentList ->
                items(state.students.filterStudentsBySearch(query), key = { it.studentCode }) { entry ->
                    StudentRow(entry, onClick = { controller.openPackage(entry) })
                }
            FloatingOverlayPanel.GlobalStudentSearch ->
                items(
                    state.globalStudents.filterStudentsBySearch(query),
                    key = { "${it.academyCode}/${it.studentCode}" },
                ) { entry ->
                    GlobalStudentRow(entry, onClick = { controller.openPackage(entry) })
                }
            FloatingOverlayPanel.VoiceList -> {
                val lines = state.voices.filterVoiceLinesBySearch(query)
                items(lines.size) { index ->
                    VoiceListItem(index, lines, state, controller::togglePlay)
                }
            }
        }
    }
}

@Composable
internal fun AcademyRow(entry: DownloadedAcademyEntry, onClick: () -> Unit) {
    OverlayRow(
        image = entry.logoUrl,
        title = entry.displayName,
        subtitle = stringResource(R.string.floating_overlay_downloaded_count, entry.downloadedStudentCount),
        onClick = onClick,
    )
}

@Composable
internal fun StudentRow(entry: DownloadedPackageEntry, onClick: () -> Unit) {
    OverlayRow(image = entry.localAvatarPath?.let(::File), title = entry.displayName, subtitle = null, onClick = onClick)
}

@Composable
internal fun GlobalStudentRow(entry: DownloadedPackageEntry, onClick: () -> Unit) {
    OverlayRow(
        image = entry.localAvatarPath?.let(::File),
        title = entry.displayName,
        subtitle = entry.academyDisplayName,
        onClick = onClick,
    )
}

@Composable
internal fun VoiceLineRow(
    line: VoiceLineDto,
    isPlaying: Boolean,
    qqReplaceActive: Boolean,
    onTogglePlay: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTogglePlay).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = when {
            qqReplaceActive -> Icons.AutoMirrored.Outlined.Send
            isPlaying -> Icons.Outlined.Stop
            else -> Icons.Outlined.PlayArrow
        }
        Icon(
            icon,
            contentDescription = stringResource(if (isPlaying) R.string.cd_pause_voice else R.string.cd_play_voice),
            tint = if (isPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            line.text.ifBlank { line.file },
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun OverlayRow(image: Any?, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        )
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

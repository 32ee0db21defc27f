package com.selbevex.bavoice.ui.screens

import android.app.Application
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbevex.bavoice.R
import com.selbevex.bavoice.qq.QqPathBrowseMode
import com.selbevex.bavoice.qq.QqVoiceFileEntry
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.qq.QqVoicePathBrowserViewModel

/** 开发者菜单中的 QQ 目录浏览与读写测试。 */
@Composable
fun QqVoicePathBrowserScreen(onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as Application
    val viewModel: QqVoicePathBrowserViewModel = viewModel(factory = QqVoicePathBrowserViewModel.factory(app, ""))
    val ui by viewModel.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(stringResource(R.string.qq_voice_path_browser_title)) },
                navigationIcon = {
                    AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back))
                },
            )
        },
    ) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner)) {
            item {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(stringResource(R.string.qq_voice_path_browser_mode_label), style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = ui.browseMode == QqPathBrowseMode.Plain,
                            onClick = { viewModel.setBrowseMode(QqPathBrowseMode.Plain) },
                            label = { Text(stringResource(R.string.qq_voice_path_browser_mode_plain)) },
                        )
                        FilterChip(
                            selected = ui.browseMode == QqPathBrowseMode.Zwsp,
                            onClick = { viewModel.setBrowseMode(QqPathBrowseMode.Zwsp) },
                            label = { Text(stringResource(R.string.qq_voice_path_browser_mode_zwsp)) },
                        )
                    }
                    Text(stringResource(R.string.qq_voice_path_browser_shortcuts_label), style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ui.shortcuts.forEach { (label, path) ->
                            AssistChip(onClick = { viewModel.loadDirectory(path) }, label = { Text(label) })
                        }
                    }
                    Text(ui.currentPath, style = MaterialTheme.typography.bodySmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = viewModel::navigateUp, enabled = ui.canNavigateUp) {
                            IconLabel(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.qq_voice_path_browser_up))
                        }
                        OutlinedButton(onClick = { viewModel.loadDirectory(ui.currentPath) }) {
                            IconLabel(Icons.Outlined.Refresh, stringResource(R.string.qq_voice_path_browser_refresh))
                        }
                        OutlinedButton(onClick = viewModel::probeDirectoryWrite) {
                            Text(stringResource(R.string.qq_voice_path_browser_probe_dir))
                        }
                    }
                    if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    ui.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    ui.operationResult?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            }
            items(ui.entries, key = { it.absolutePath }) { entry ->
                PathEntryRow(entry = entry, onClick = { viewModel.openEntry(entry) })
                HorizontalDivider(Modifier.padding(start = 56.dp))
            }
        }
    }

    ui.selectedEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = viewModel::dismissSelection,
            title = { Text(entry.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(entry.absolutePath, style = MaterialTheme.typography.bodySmall)
                    Text(
                        stringResource(R.string.qq_voice_path_browser_file_warning),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = viewModel::probeSelectedRead) {
                            Text(stringResource(R.string.qq_voice_path_browser_probe_read))
                        }
                        OutlinedButton(onClick = viewModel::probeSelectedOverwrite) {
                            Text(stringResource(R.string.qq_voice_path_browser_probe_overwrite))
                        }
                        OutlinedButton(onClick = viewModel::probeSelectedDelete) {
                            Text(stringResource(R.string.qq_voice_path_browser_probe_delete))
                        }
                    }
                    ui.operationResult?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::dismissSelection) {
                    Text(stringResource(R.string.qq_voice_path_browser_close))
                }
            },
        )
    }
}

@Composable
private fun RowScope.IconLabel(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(label, modifier = Modifier.padding(start = 4.dp))
}

@Composable
fun PathEntryRow(entry: QqVoiceFileEntry, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (entry.isDirectory) Icons.Outlined.Folder else Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            Text(entry.name, style = MaterialTheme.typography.bodyLarge)
            val perms = buildString {
                append(if (entry.canRead) 'r' else '-')
                append(if (entry.canWrite) 'w' else '-')
                append(if (entry.canExecute) 'x' else '-')
            }
            val size = if (entry.isDirectory) "" else " · " + Formatter.formatShortFileSize(context, entry.sizeBytes)
            Text(perms + size, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

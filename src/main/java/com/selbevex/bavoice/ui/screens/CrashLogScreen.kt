package com.selbevex.bavoice.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.util.CrashReporter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃日志页：列出 CrashReporter 的历史记录，可查看、分享、删除单条，确认后清除全部。
 */
@Composable
fun CrashLogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val entries = remember { mutableStateListOf<CrashReporter.CrashLogEntry>().apply { addAll(CrashReporter.listHistory(context)) } }
    var viewing by remember { mutableStateOf<CrashReporter.CrashLogEntry?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    val reload = {
        entries.clear()
        entries.addAll(CrashReporter.listHistory(context))
    }
    val share = { entry: CrashReporter.CrashLogEntry ->
        val intent = CrashReporter.createShareIntentForHistory(context, entry.id)
        val started = intent != null && runCatching {
            context.startActivity(
                Intent.createChooser(intent, context.getString(R.string.crash_report_share_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
        if (!started) Toast.makeText(context, R.string.crash_report_share_failed, Toast.LENGTH_SHORT).show()
    }
    val delete = { entry: CrashReporter.CrashLogEntry ->
        CrashReporter.deleteHistoryEntry(context, entry.id)
        reload()
    }

    Scaffold(
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(stringResource(R.string.crash_log_screen_title)) },
                navigationIcon = {
                    AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back))
                },
                actions = {
                    if (entries.isNotEmpty()) {
                        IconButton(onClick = { confirmClear = true }) {
                            Icon(Icons.Outlined.DeleteSweep, contentDescription = stringResource(R.string.crash_log_clear_all))
                        }
                    }
                },
            )
        },
    ) { inner ->
        if (entries.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.crash_log_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(entries, key = { it.id }) { entry ->
                    CrashLogRow(
                        entry = entry,
                        onClick = { viewing = entry },
                        onShare = { share(entry) },
                        onDelete = { delete(entry) },
                    )
                }
            }
        }
    }

    viewing?.let { entry ->
        val content = remember(entry.id) { CrashReporter.readHistoryContent(context, entry.id).orEmpty() }
        AlertDialog(
            onDismissRequest = { viewing = null },
            title = { Text(formatCrashTime(entry.timestampMs)) },
            text = {
                Text(
                    text = content,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                TextButton(onClick = { share(entry) }) { Text(stringResource(R.string.crash_log_share)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        delete(entry)
                        viewing = null
                    },
                ) { Text(stringResource(R.string.crash_log_delete)) }
            },
        )
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.crash_log_clear_confirm_title)) },
            text = { Text(stringResource(R.string.crash_log_clear_confirm_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        CrashReporter.clearAllHistory(context)
                        reload()
                        confirmClear = false
                    },
                ) { Text(stringResource(R.string.crash_log_clear_all)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.crash_log_cancel)) }
            },
        )
    }
}

private fun formatCrashTime(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

@Composable
private fun CrashLogRow(
    entry: CrashReporter.CrashLogEntry,
    onClick: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(formatCrashTime(entry.timestampMs), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    entry.exceptionSummary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onShare) {
                Icon(Icons.Outlined.Share, contentDescription = stringResource(R.string.crash_log_share))
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.crash_log_delete))
            }
        }
    }
}

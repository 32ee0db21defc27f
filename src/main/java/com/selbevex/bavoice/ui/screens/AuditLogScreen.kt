/*
 * Shows an audit log screen that loads up to 500 recent entries from AuditLogger once, then lets
 * the user narrow them by category and by success status and expand individual entries. The loaded
 * list lives in a snapshot state list, and a derived state filters it whenever the list or either
 * filter changes. A dropdown of fixed day counts sets the retention period: each choice is stored
 * in AppPreferences and also recorded as a settings audit entry. formatAuditDetail reformats
 * single-line JSON that follows a "response=" marker into indented, multi-line text.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import com.selbevex.bavoice.util.AuditLogger

/**
 * The only retention values the menu offers. A stored value outside this list still shows in the
 * field, because the field formats whatever number it is given, but no menu item matches it.
 */
private val AuditRetentionDayChoices = listOf(7, 30, 90, 180, 365)

/**
 * Returns null unless the trimmed text starts with an object or array bracket, or if Gson fails to
 * parse it. This lets callers fall back to the raw text instead of handling parse errors. The
 * result is built from the trimmed text, so surrounding whitespace is dropped.
 */
private fun prettyPrintJsonOrNull(raw: String): String? {
    val t = raw.trim()
    if (!t.startsWith("{") && !t.startsWith("[")) return null
    return runCatching {
        GsonBuilder()
            .setPrettyPrinting()
            .create()
            .toJson(JsonParser.parseString(t))
    }.getOrNull()
}

/** 网络审计的 response 为单行 JSON 时美化换行；非 JSON 原样返回。 */
fun formatAuditDetail(raw: String): String {
    // A blank detail has nothing to format, so it is returned before any marker search.
    if (raw.isBlank()) return raw
    // Takes the first "response=" that begins a new line. Everything before the newline is kept as
    // is, and the header is rebuilt with its own line break. For example,
    // "url=/a\nresponse={\"ok\":true}" becomes "url=/a\nresponse=\n" followed by the indented
    // JSON.
    val marker = "\nresponse="
    val idx = raw.indexOf(marker)
    if (idx >= 0) {
        val prefix = raw.substring(0, idx)
        val body = raw.substring(idx + marker.length)
        // If the body is not valid JSON, the whole detail comes back unchanged, with no partial
        // edit.
        val pretty = prettyPrintJsonOrNull(body) ?: return raw
        return "$prefix\nresponse=\n$pretty"
    }
    // Only reached when "response=" is not preceded by a newline, such as at the very start or
    // after a space. Here the prefix runs up to and including the marker, and a newline is
    // inserted before the pretty JSON.
    val at = raw.indexOf("response=")
    if (at >= 0) {
        val prefix = raw.substring(0, at + "response=".length)
        val body = raw.substring(at + "response=".length)
        val pretty = prettyPrintJsonOrNull(body) ?: return raw
        return "$prefix\n$pretty"
    }
    return raw
}

/**
 * 审计日志页：展示最近的审计记录，可按类别与状态筛选，并可设置保留天数。
 */
@Composable
fun AuditLogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, so a new AppPreferences is created only when the context changes.
    val prefs = remember(context) { AppPreferences(context) }
    val logs = remember { mutableStateListOf<AuditLogger.AuditLogEntry>() }
    // Maps an entry timestamp to its open state. A missing key counts as collapsed.
    val expandedTs = remember { mutableStateMapOf<Long, Boolean>() }
    var categoryFilter by remember { mutableStateOf(AuditCategoryFilter.All) }
    var statusFilter by remember { mutableStateOf(AuditStatusFilter.All) }
    // Read from preferences only when the state is first remembered. After that, only this
    // screen's own selections update it.
    var retentionDays by remember { mutableStateOf(prefs.auditLogRetentionDays) }
    var retentionExpanded by remember { mutableStateOf(false) }
    val home = LocalHomePalette.current

    // Keyed on Unit, so the load runs once each time the screen enters composition. Clearing first
    // keeps the list from ever holding a stale copy next to a fresh one.
    LaunchedEffect(Unit) {
        logs.clear()
        logs.addAll(AuditLogger.readRecent(500))
    }

    // The remember keys create a new derived state whenever a filter changes. Reads of the
    // snapshot list inside derivedStateOf make it recompute when the loaded entries change.
    val filteredLogs = remember(categoryFilter, statusFilter) {
        derivedStateOf {
            logs.filter { entry ->
                val catMatch =
                    when (categoryFilter) {
                        AuditCategoryFilter.All -> true
                        // Category matching is an exact, case-sensitive comparison with "network".
                        AuditCategoryFilter.NetworkOnly -> entry.category == "network"
                    }
                val stMatch =
                    when (statusFilter) {
                        AuditStatusFilter.All -> true
                        AuditStatusFilter.SuccessOnly -> entry.success
                        AuditStatusFilter.FailOnly -> !entry.success
                    }
                catMatch && stMatch
            }
        }
    }

    // The layout depends only on whether anything was loaded. When the filters leave nothing, the
    // filled branch still shows and the list is simply empty.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            AppLiquidTopBar(
                title = { Text(stringResource(R.string.audit_log_title)) },
                navigationIcon = {
                    AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back))
                },
            )
        },
    ) { inner ->
        if (logs.isEmpty()) {
            // With no entries, the filter chips are hidden. Only the retention field and the
            // empty-state text appear.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(inner)
                        .padding(horizontal = HomeUiTokens.padH),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The callback updates the shown value, persists it, then logs the change. It
                // records a new audit entry even when the chosen value equals the current one.
                AuditLogRetentionField(
                    retentionDays = retentionDays,
                    expanded = retentionExpanded,
                    onExpandedChange = { retentionExpanded = it },
                    onRetentionSelected = { selectedDays ->
                        retentionDays = selectedDays
                        prefs.auditLogRetentionDays = selectedDays
                        AuditLogger.record(
                            category = "settings",
                            action = "update_audit_retention_days",
                            success = true,
                            detail = "days=$selectedDays",
                        )
                    },
                )
                // Shown only when nothing was loaded at all, not when the filters exclude every
                // entry.
                Text(
                    text = stringResource(R.string.audit_log_empty),
                    modifier = Modifier.padding(top = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(inner),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Takes the same callback as the empty branch. Here it adds its own padding,
                // because this column is not padded horizontally.
                AuditLogRetentionField(
                    modifier =
                        Modifier
                            .padding(horizontal = HomeUiTokens.padH, vertical = 8.dp),
                    retentionDays = retentionDays,
                    expanded = retentionExpanded,
                    onExpandedChange = { retentionExpanded = it },
                    onRetentionSelected = { selectedDays ->
                        retentionDays = selectedDays
                        prefs.auditLogRetentionDays = selectedDays
                        AuditLogger.record(
                            category = "settings",
                            action = "update_audit_retention_days",
                            success = true,
                            detail = "days=$selectedDays",
                        )
                    },
                )
                // Holds two independent chip groups: the first two chips set the category and the
                // last three set the status. Each chip is selected only when its value equals the
                // single state it writes, so at most one chip per group is selected.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = HomeUiTokens.padH, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = categoryFilter == AuditCategoryFilter.All,
                        onClick = { categoryFilter = AuditCategoryFilter.All },
                        label = { Text(stringResource(R.string.audit_log_filter_all_type)) },
                        colors = FilterChipDefaults.filterChipColors(),
                    )
                    FilterChip(
                        selected = categoryFilter == AuditCategoryFilter.NetworkOnly,
                        onClick = { categoryFilter = AuditCategoryFilter.NetworkOnly },
                        label = { Text(stringResource(R.string.audit_log_filter_network)) },
                        colors = FilterChipDefaults.filterChipColors(),
                    )
                    FilterChip(
                        selected = statusFilter == AuditStatusFilter.All,
                        onClick = { statusFilter = AuditStatusFilter.All },
                        label = { Text(stringResource(R.string.audit_log_filter_all_status)) },
                        colors = FilterChipDefaults.filterChipColors(),
                    )
                    FilterChip(
                        selected = statusFilter == AuditStatusFilter.SuccessOnly,
                        onClick = { statusFilter = AuditStatusFilter.SuccessOnly },
                        label = { Text(stringResource(R.string.audit_log_filter_success)) },
                        colors = FilterChipDefaults.filterChipColors(),
                    )
                    FilterChip(
                        selected = statusFilter == AuditStatusFilter.FailOnly,
                        onClick = { statusFilter = AuditStatusFilter.FailOnly },
                        label = { Text(stringResource(R.string.audit_log_filter_fail)) },
                        colors = FilterChipDefaults.filterChipColors(),
                    )
                }
                // Lists only the filtered entries. Toggling an entry flips the stored flag for its
                // timestamp, turning a missing key into true on the first tap.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Lazy list keys must be unique, so the key joins the position, timestamp,
                    // action and detail; entries identical in all but position stay apart.
                    // Expansion is tracked by timestamp alone, so entries sharing a timestamp open
                    // and close together.
                    itemsIndexed(filteredLogs.value, key = { i, it -> "$i-${it.ts}-${it.action}-${it.detail}" }) { _, entry ->
                        AuditLogEntryCard(
                            entry = entry,
                            isExpanded = expandedTs[entry.ts] == true,
                            onToggleExpand = {
                                expandedTs[entry.ts] = expandedTs[entry.ts] != true
                            },
                            home = home,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Opts in because the exposed dropdown API used here is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditLogRetentionField(
    modifier: Modifier = Modifier,
    retentionDays: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onRetentionSelected: (Int) -> Unit,
) {
    // The menu's open state is owned by the caller. This composable only reports changes through
    // onExpandedChange.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The field is read-only and ignores edits. The PrimaryNotEditable anchor makes a tap on
        // the field open or close the menu instead of starting text input.
        OutlinedTextField(
            value = stringResource(R.string.settings_audit_log_retention_value, retentionDays),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(stringResource(R.string.settings_audit_log_retention)) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
        )
        // Tapping outside the menu closes it, through the same callback the caller uses to store
        // the open state.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // Each item first reports the chosen day count and then closes the menu. The selection
            // therefore reaches the caller even though the menu disappears in the same click.
            AuditRetentionDayChoices.forEach { days ->
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.settings_audit_log_retention_days, days))
                    },
                    onClick = {
                        onRetentionSelected(days)
                        onExpandedChange(false)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}

package com.selbevex.bavoice.ui.screens

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.home.HomeClickableCard
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.student.StudentVoiceViewModel
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import java.io.File

/** Lines are listed by ascending id; equal ids keep their order in the file. */
private val lineIdComparator = Comparator<VoiceLineDto> { a, b -> a.id.compareTo(b.id) }

@Composable
fun StudentVoiceScreen(
    academy: String,
    student: String,
    displayName: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val viewModel: StudentVoiceViewModel = viewModel(
        key = "student_voice_$academy/$student",
        factory = StudentVoiceViewModel.Factory(context.applicationContext as Application, academy, student),
    )
    val ui by viewModel.state.collectAsStateWithLifecycle()
    var menuOpen by remember { mutableStateOf(false) }

    // Normal pack: one list; special pack: its groups, each with its own lines.
    val groups: List<Pair<String?, List<VoiceLineDto>>> = remember(ui.config, ui.specialConfig) {
        ui.specialConfig?.groups?.map { g ->
            listOfNotNull(g.name.takeIf { it.isNotBlank() }, g.text.takeIf { it.isNotBlank() }).distinct().joinToString(" · ")
                .ifBlank { null } to g.lines.orEmpty().sortedWith(lineIdComparator)
        } ?: listOf(null to ui.config?.lines.orEmpty().sortedWith(lineIdComparator))
    }
    val allLines = remember(groups) { groups.flatMap { it.second } }
    val link = ui.specialConfig?.link ?: ui.config?.link

    LaunchedEffect(ui.navigateBack) {
        if (ui.navigateBack) {
            viewModel.consumeNavigateBack()
            onBack()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(displayName) },
                navigationIcon = { AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back)) },
                actions = {
                    if (ui.playingLineKey != null) {
                        IconButton(onClick = { viewModel.stopAutoPlay() }) {
                            Icon(Icons.Filled.Stop, contentDescription = stringResource(R.string.resource_pack_make_stop_audio))
                        }
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.cd_student_voice_overflow_menu))
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.student_voice_menu_auto_play)) },
                                onClick = { menuOpen = false; viewModel.autoPlayAll(allLines) },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.student_voice_menu_export)) },
                                onClick = { menuOpen = false; viewModel.exportResourcesToExternalRoot(displayName) },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.student_voice_menu_delete)) },
                                onClick = { menuOpen = false; viewModel.deleteDownloadedResources() },
                            )
                            if (!link.isNullOrBlank()) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.student_voice_menu_attribution)) },
                                    onClick = { menuOpen = false; viewModel.openAttributionLink() },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            if (ui.specialConfig != null) {
                // The optimized background replaces background.png once written; the token bumps then.
                val background = remember(ui.backgroundToken) {
                    runCatching { viewModel.packageRoot }.getOrNull()?.let { root ->
                        listOf("background_optimized.webp", "background.png").map { File(root, it) }.firstOrNull { it.isFile }
                    }
                }
                AsyncImage(
                    model = background,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            when {
                ui.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                ui.config == null && ui.specialConfig == null -> Text(
                    ui.errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ui.errorMessage?.let { msg ->
                        item(key = "error", contentType = "error") { Text(msg, color = MaterialTheme.colorScheme.error) }
                    }
                    groups.forEachIndexed { gi, (title, lines) ->
                        if (title != null) {
                            item(key = "group_$gi", contentType = "group") {
                                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            }
                        }
                        itemsIndexed(lines, key = { index, line -> "$gi/$index/${line.file}" }, contentType = { _, _ -> "line" }) { _, line ->
                            VoiceLineRow(
                                line = line,
                                isPlaying = ui.playingLineKey == StudentVoiceViewModel.playKeyForLine(line),
                                onClick = { viewModel.togglePlay(line) },
                            )
                        }
                    }
                    if (!link.isNullOrBlank()) {
                        item(key = "attribution", contentType = "attribution") {
                            Text(
                                ui.config?.linkText?.takeIf { it.isNotBlank() } ?: link,
                                color = MaterialTheme.colorScheme.primary,
                                textDecoration = TextDecoration.Underline,
                                modifier = Modifier.clickable { viewModel.openAttributionLink() }.padding(vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    ui.dialogMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { viewModel.clearDialogMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.clearDialogMessage() }) { Text(stringResource(R.string.profile_message_dialog_ok)) }
            },
            text = { Text(msg) },
        )
    }
}

@Composable
private fun VoiceLineRow(line: VoiceLineDto, isPlaying: Boolean, onClick: () -> Unit) {
    val ext = LocalHomePalette.current
    HomeClickableCard(
        onClick = onClick,
        containerColor = if (isPlaying) MaterialTheme.colorScheme.primaryContainer else ext.collegeCardTint,
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isPlaying) {
                Icon(Icons.Filled.Pause, contentDescription = stringResource(R.string.cd_pause_voice), modifier = Modifier.size(24.dp))
            } else {
                Icon(painterResource(R.drawable.ic_play), contentDescription = stringResource(R.string.cd_play_voice), modifier = Modifier.size(24.dp), tint = Color.Unspecified)
            }
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(line.text.ifBlank { line.file }, color = ext.bodyText)
            }
        }
    }
}

/*
 * Displays one academy's students as a scrollable card list, with separate loading,
 * error-with-retry and empty states. StudentListScreen gets a StudentListViewModel tied to the
 * academy code and renders its state. It also watches the scroll position, so the view model's
 * loadMore is asked for more rows as the user nears the bottom. Each StudentRow shows an avatar,
 * taken from a remote URL or the student's local Avatar.png, along with the name and introduction.
 * Its menu starts deletion of the student's local resources, and the screen reports the result
 * with a toast and refreshes after a success.
 */
package com.selbevex.bavoice.ui.screens

import android.app.Application
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.StudentDto
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.home.HomeClickableCard
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.student.StudentListViewModel
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

@Composable
fun StudentListScreen(
    academyCode: String,
    onBack: () -> Unit,
    onStudentClick: (StudentDto) -> Unit,
) {
    val context = LocalContext.current
    // The key includes academyCode, so each academy gets its own view model instance in the same
    // owner, and switching academies does not reuse another academy's list.
    val viewModel: StudentListViewModel = viewModel(
        key = "student_list_$academyCode",
        factory = StudentListViewModel.Factory(context.applicationContext as Application, academyCode),
    )
    // State is collected only while the lifecycle is at least STARTED, so a screen in the
    // background does not recompose on updates.
    val ui by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Near the end of the shown page, the next local page is revealed.
    LaunchedEffect(listState, viewModel) {
        // The condition is true once the last visible row is within the final three items; for
        // example, with 20 items, a last visible index of 17 gives 17 >= 17, which is true.
        snapshotFlow {
            val info = listState.layoutInfo
            // -1 stands for no visible rows and keeps the condition false on an empty layout.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }.filter { it }.collect(StudentListLoadMoreCollector(viewModel))
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(ui.academyDisplayName ?: stringResource(R.string.student_list_title)) },
                navigationIcon = { AppTopBarBackButton(onClick = onBack, contentDescription = stringResource(R.string.cd_back)) },
            )
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
            // Order matters: the spinner and the error appear only while no students are loaded,
            // so a refresh or a later error keeps the existing rows on screen.
            when {
                ui.loading && ui.students.isEmpty() -> CircularProgressIndicator()
                ui.error != null && ui.students.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(ui.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.student_list_retry)) }
                }
                // Reached only when loading has finished with no error and the list is empty.
                ui.students.isEmpty() -> Text(stringResource(R.string.student_list_empty))
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The empty checks above look at students, but rows come from visibleStudents.
                    // Codes must be unique, because LazyColumn rejects duplicate keys; the keys
                    // also keep each row's remembered state, such as its open menu, with the same
                    // student when the list shifts.
                    items(ui.visibleStudents, key = { it.code }, contentType = { "student" }) { student ->
                        StudentRow(
                            academyCode = academyCode,
                            student = student,
                            onClick = { onStudentClick(student) },
                            onDeleteLocalResources = { item ->
                                // Reports the result and reloads the list after a successful delete.
                                viewModel.deleteStudentLocalResourcesAsync(item) { ok ->
                                    if (ok) {
                                        // Uses the screen's context captured at composition, so
                                        // the toast can appear after the asynchronous delete
                                        // finishes.
                                        Toast.makeText(context, context.getString(R.string.student_delete_resources_ok), Toast.LENGTH_SHORT).show()
                                        viewModel.refresh()
                                    } else {
                                        // After a failed delete, the list is not refreshed and
                                        // keeps showing what it had.
                                        Toast.makeText(context, context.getString(R.string.student_delete_resources_fail), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

// Asks the view model for the next page on every emitted value.
private class StudentListLoadMoreCollector(
    private val viewModel: StudentListViewModel
) : FlowCollector<Boolean> {
    /**
     * The value is never read, so a false emission also loads more.
     */
    override suspend fun emit(value: Boolean) {
        // Only true values get here, because of the filter upstream. snapshotFlow emits only when
        // the condition changes, so this runs once each time the list reaches its last three rows,
        // not on every scroll frame.
        viewModel.loadMore()
    }
}

/**
 * Renders one student card: a square avatar, a bold one-line name, an optional two-line
 * introduction and an overflow menu. Tapping the card calls onClick, and the menu's single item
 * hands the student to onDeleteLocalResources.
 */
@Composable
private fun StudentRow(
    academyCode: String,
    student: StudentDto,
    onClick: () -> Unit,
    onDeleteLocalResources: (StudentDto) -> Unit,
) {
    val ext = LocalHomePalette.current
    // The avatar is resolved on each recomposition. A remote URL wins; otherwise the local file is
    // used only if it exists as a regular file. Any exception from the repository gives null,
    // which leaves only the colored box.
    val context = LocalContext.current
    // Local students (Userimport) have no remote avatar; their pack's Avatar.png stands in.
    val avatar: Any? = ApiConstants.absoluteUrl(student.avatar)
        ?: runCatching { StudentPackageRepository(context).localAvatarPng(academyCode, student.code) }
            .getOrNull()?.takeIf { it.isFile }
    // Kept per row; because the rows are keyed by code, an open menu stays with its student as the
    // list changes.
    var menuOpen by remember { mutableStateOf(false) }
    HomeClickableCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
                    .background(ext.collegeImageBg),
            ) {
                // The model may be a URL string, a File or null; with null, nothing is loaded and
                // the collegeImageBg background shows through.
                AsyncImage(
                    model = avatar,
                    contentDescription = student.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // weight(1f) lets the text take the remaining width, which keeps the menu button at
            // the right edge even with long names.
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(student.name, fontWeight = FontWeight.Bold, color = ext.collegeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null or blank introductions add no second line.
                student.introduction?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Wrapping the button and the menu in one Box anchors the dropdown to the button.
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.student_row_menu_cd))
                }
                // A tap outside or the back action closes the menu without deleting anything.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.student_row_delete_resources)) },
                        onClick = {
                            menuOpen = false
                            onDeleteLocalResources(student)
                        },
                    )
                }
            }
        }
    }
}

package com.selbevex.bavoice.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.StudentSearchEntry
import com.selbevex.bavoice.data.model.filteredByStudentSearchQuery
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.home.HomeClickableCard
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.navigation.AppRoutes
import com.selbevex.bavoice.ui.student.StudentSearchViewModel
import com.selbevex.bavoice.ui.theme.LocalHomePalette

@Composable
fun StudentSearchScreen(
    navController: NavHostController,
    viewModel: StudentSearchViewModel = viewModel(),
) {
    val context = LocalContext.current
    val ui by viewModel.state.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    val results = remember(ui.entries, query) { ui.entries.filteredByStudentSearchQuery(query) }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(stringResource(R.string.search_screen_title)) },
                navigationIcon = {
                    AppTopBarBackButton(onClick = { navController.popBackStack() }, contentDescription = stringResource(R.string.cd_back))
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = HomeUiTokens.padH, vertical = 8.dp),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.search_hint)) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.search_clear))
                        }
                    }
                },
            )
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                when {
                    ui.loading && ui.entries.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.search_building_index), Modifier.padding(top = 12.dp))
                    }
                    ui.error != null && ui.entries.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(ui.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { viewModel.refresh() }) { Text(stringResource(R.string.search_retry)) }
                    }
                    ui.entries.isEmpty() -> Text(stringResource(R.string.search_students_empty))
                    results.isEmpty() -> Text(stringResource(R.string.search_no_results))
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = HomeUiTokens.padH, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(results, key = { it.academyCode + "/" + it.student.code }, contentType = { "student" }) { entry ->
                            StudentSearchRow(
                                entry = entry,
                                onClick = {
                                    // Opens the voice screen if the package is already on the device, otherwise the
                                    // download screen. The check runs on every click, so a later download is seen.
                                    val student = entry.student
                                    val hasPackage = StudentPackageRepository(context).isPackageDownloaded(entry.academyCode, student.code)
                                    if (hasPackage) {
                                        navController.navigate(AppRoutes.studentVoice(entry.academyCode, student.code, student.name))
                                    } else {
                                        navController.navigate(AppRoutes.studentPackage(entry.academyCode, student.code, student.name))
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StudentSearchRow(entry: StudentSearchEntry, onClick: () -> Unit) {
    val ext = LocalHomePalette.current
    HomeClickableCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = ApiConstants.absoluteUrl(entry.student.avatar),
                contentDescription = entry.student.name,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
                    .background(ext.collegeImageBg),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(entry.student.name, fontWeight = FontWeight.Bold, color = ext.collegeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    stringResource(R.string.search_row_academy_label) + "：" + entry.academyName.ifBlank { entry.academyCode },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

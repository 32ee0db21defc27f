/*
 * Lets a signed-in user upload a new resource pack, or edit an existing one, by picking a zip and
 * an optional cover image and filling in a name, a code and an introduction. The view model's
 * flows drive the zip status card, the preview card's extracted avatar and a blocking progress
 * dialog, while the form fields live in local remembered state. On entry the screen checks the
 * session token, and in edit mode it loads the pack once and prefills the fields once. Submitting
 * checks the fields locally, then calls upload or saveEdit, whose success callback shows a toast
 * and leaves. Every exit path calls cancelUpload before onBack.
 */
package com.selbevex.bavoice.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.ApiConstants
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.profile.UserResourcePackUploadViewModel
import com.selbevex.bavoice.ui.theme.LocalHomePalette

/**
 * 用户资源包上传页。
 * 负责收集 zip、资源包名称/code/简介，并把表单状态驱动到下方实时预览卡片。
 */
@Composable
fun UserResourcePackUploadScreen(
    onBack: () -> Unit,
    editPackId: Int? = null,
    viewModel: UserResourcePackUploadViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    // Wrapped in remember, so one AppPreferences instance is kept across recompositions instead of
    // being rebuilt on every frame that reads it.
    val prefs = remember { AppPreferences(ctx) }
    val uploading by viewModel.uploading.collectAsStateWithLifecycle()
    val zipValidating by viewModel.zipValidating.collectAsStateWithLifecycle()
    val zipValidationError by viewModel.zipValidationError.collectAsStateWithLifecycle()
    val zipAvatarUri by viewModel.zipAvatarUri.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val loadingEdit by viewModel.loadingEdit.collectAsStateWithLifecycle()
    val editData by viewModel.editData.collectAsStateWithLifecycle()
    // Edit mode depends only on whether editPackId is non-null. It switches the hint text, the
    // prefill, the cover fallback, the submit branch and the dialog texts.
    val isEditMode = editPackId != null

    // Null until the user picks a zip. In edit mode, null means no replacement archive is sent to
    // saveEdit, while a new upload refuses to submit without one.
    var zipUri by remember { mutableStateOf<Uri?>(null) }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    var packName by remember { mutableStateOf("") }
    var packCode by remember { mutableStateOf("") }
    var introduction by remember { mutableStateOf("") }
    // Set on the first tap of the submit button and never reset. Until then the required fields
    // show no error state, so an empty form does not start out red.
    var submitAttempted by remember { mutableStateOf(false) }
    // Keyed on editPackId, so passing a different pack id creates a fresh false flag and allows
    // one more prefill. The flag also stops later emissions of editData from overwriting what the
    // user has typed.
    var editPrefilled by remember(editPackId) { mutableStateOf(false) }

    // GetContent hands back null when the picker is cancelled. Cancelling therefore clears any
    // previously chosen zip, and the null is still passed on to validateZip.
    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        zipUri = uri
        viewModel.validateZip(uri)
    }
    // Unlike the zip picker, a cancelled cover pick returns null and is ignored, so the earlier
    // cover choice is kept.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) coverUri = uri
    }

    // Keyed on Unit, so it runs once when the screen enters composition. A null or blank session
    // token shows a toast and navigates back straight away.
    LaunchedEffect(Unit) {
        val tok = prefs.userSessionToken
        if (tok.isNullOrBlank()) {
            Toast.makeText(ctx, ctx.getString(R.string.user_pack_upload_need_login), Toast.LENGTH_SHORT).show()
            onBack()
        }
    }
    LaunchedEffect(editPackId) {
        // Does nothing when there is no pack id, so create mode never asks the view model to load
        // anything.
        editPackId?.let { viewModel.loadEdit(it) }
    }
    // Keyed on the loaded pack's id. If editData is still null, the effect returns without setting
    // editPrefilled, so the later arrival of the pack can still fill the form. For example, the
    // first run sees null and returns; when a pack with id 7 arrives the key changes, the fields
    // are filled and the flag turns true. After that, further emissions are ignored.
    LaunchedEffect(editData?.id) {
        if (isEditMode && !editPrefilled) {
            val pack = editData ?: return@LaunchedEffect
            packName = pack.packName.orEmpty()
            packCode = pack.packCode.orEmpty()
            introduction = pack.introduction.orEmpty()
            editPrefilled = true
        }
    }

    // Shows each view model error once as a long toast, then calls clearError. Because the effect
    // is keyed on the error value, the error has to change before it can run again.
    LaunchedEffect(error) {
        error?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    // The system back gesture follows the same order as the top bar button: cancel any running
    // upload first, then leave.
    BackHandler {
        viewModel.cancelUpload()
        onBack()
    }

    Scaffold(
        topBar = {
            AppLiquidTopBar(
                title = { Text("上传资源包") },
                navigationIcon = {
                    AppTopBarBackButton(
                        onClick = {
                            viewModel.cancelUpload()
                            onBack()
                        },
                        contentDescription = stringResource(R.string.cd_back),
                    )
                },
            )
        },
    ) { inner ->
        val editCoverUrl = ApiConstants.absoluteUrl(editData?.coverImage)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                if (isEditMode) {
                    stringResource(R.string.user_pack_edit_hint)
                } else {
                    stringResource(R.string.user_pack_upload_hint_zip)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Shown only while an edit load is in progress. In create mode loadingEdit is never
            // shown, whatever its value.
            if (isEditMode && loadingEdit) {
                CircularProgressIndicator(modifier = Modifier.height(22.dp))
            }
            // Displays the current cover URL as text. The image itself appears only in the preview
            // card, and only when neither a zip avatar nor a new cover has been picked.
            if (isEditMode && !editCoverUrl.isNullOrBlank()) {
                Text(
                    stringResource(R.string.user_pack_edit_current_cover, editCoverUrl),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            UploadValidationStatusCard(
                zipSelected = zipUri != null,
                validating = zipValidating,
                validationError = zipValidationError,
                onClick = { pickZip.launch("*/*") },
                enabled = !uploading,
            )
            OutlinedButton(onClick = { pickCover.launch("image/*") }, enabled = !uploading) {
                // The label changes once any cover has been picked. Because a cancelled pick is
                // ignored, the label never switches back.
                Text(stringResource(if (coverUri != null) R.string.user_pack_upload_cover_selected else R.string.user_pack_upload_pick_cover))
            }
            // The three text fields follow the same pattern: each shows its error state only after
            // a submit attempt, and only while its own value is blank or whitespace.
            OutlinedTextField(
                value = packName,
                onValueChange = { packName = it },
                label = { Text("资源包名称") },
                supportingText = { Text("必填") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploading,
                singleLine = true,
                isError = submitAttempted && packName.isBlank(),
            )
            OutlinedTextField(
                value = packCode,
                onValueChange = { packCode = it },
                label = { Text("资源包标识") },
                supportingText = { Text("必填") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploading,
                singleLine = true,
                isError = submitAttempted && packCode.isBlank(),
            )
            // Not single-line, and given two minimum lines, because the introduction is the only
            // free-text field expected to run longer.
            OutlinedTextField(
                value = introduction,
                onValueChange = { introduction = it },
                label = { Text("资源包简介") },
                supportingText = { Text("必填") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploading,
                minLines = 2,
                isError = submitAttempted && introduction.isBlank(),
            )
            // Cover priority: the avatar taken from the picked zip comes first, then a picked cover.
            // In edit mode the pack's current cover is used next. Otherwise null is passed, and the
            // card shows the placeholder icon.
            UserPackUploadLivePreviewCard(
                coverModel = zipAvatarUri ?: coverUri
                    ?: if (isEditMode && !editCoverUrl.isNullOrBlank()) editCoverUrl else null,
                packName = packName,
                packCode = packCode,
                introduction = introduction,
                enabled = !uploading,
                onClick = { pickZip.launch("*/*") },
            )
            Spacer(Modifier.height(8.dp))
            // The checks run in a fixed order: name, code, introduction, zip validation error,
            // then the missing-zip check for new uploads. Each failure shows one toast and stops.
            // For example, if the name is "  " and the code is empty, only the name toast appears,
            // but because submitAttempted was set first, both fields turn red.
            Button(
                onClick = {
                    submitAttempted = true
                    if (packName.isBlank()) {
                        Toast.makeText(ctx, "请填写资源包名称", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (packCode.isBlank()) {
                        Toast.makeText(ctx, "请填写资源包标识", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (introduction.isBlank()) {
                        Toast.makeText(ctx, "请填写资源包简介", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (zipUri != null && !zipValidationError.isNullOrBlank()) {
                        Toast.makeText(ctx, zipValidationError ?: "", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (isEditMode) {
                        // The packId cannot be null here because edit mode is true only when
                        // editPackId is non-null. The zipUri may be null, in which case no new
                        // archive goes to saveEdit. Trimming happens here, so surrounding spaces
                        // that passed the blank checks are not sent.
                        viewModel.saveEdit(
                            packId = editPackId!!,
                            zipUri = zipUri,
                            coverUri,
                            packName = packName.trim(),
                            packCode = packCode.trim().takeIf { it.isNotEmpty() } ?: "",
                            introduction = introduction.trim(),
                        ) {
                            // This runs as the view model's success callback, so the toast and the
                            // navigation back happen only after saveEdit reports success.
                            Toast.makeText(ctx, ctx.getString(R.string.user_pack_edit_success), Toast.LENGTH_SHORT).show()
                            onBack()
                        }
                    } else {
                        // The missing-zip check comes after the text checks, so a user with empty
                        // fields sees the field messages before the zip message.
                        val z = zipUri ?: run {
                            Toast.makeText(ctx, ctx.getString(R.string.user_pack_upload_need_zip), Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        viewModel.upload(
                            zipUri = z,
                            coverUri,
                            packName = packName.trim().takeIf { it.isNotEmpty() },
                            packCode = packCode.trim().takeIf { it.isNotEmpty() },
                            introduction = introduction.trim().takeIf { it.isNotEmpty() },
                        ) {
                            // This is the upload success callback. Leaving here means a failed
                            // upload keeps the user on the screen, where the error effect above
                            // shows the message.
                            Toast.makeText(ctx, ctx.getString(R.string.user_pack_upload_success), Toast.LENGTH_SHORT).show()
                            onBack()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uploading,
            ) {
                // The button label follows the mode, in step with the hint text and the dialog
                // title.
                Text(
                    if (isEditMode) {
                        stringResource(R.string.user_pack_edit_save_btn)
                    } else {
                        stringResource(R.string.user_pack_upload_btn)
                    },
                )
            }
        }
    }

    // The dialog stays shown for as long as the uploading flow is true. Its empty onDismissRequest
    // means tapping outside or pressing back does nothing. The cancel button only calls
    // cancelUpload, and the dialog goes away once the view model turns uploading off.
    if (uploading) {
        AlertDialog(
            onDismissRequest = { },
            title = {
                Text(
                    if (isEditMode) {
                        stringResource(R.string.user_pack_upload_progress_title_save)
                    } else {
                        stringResource(R.string.user_pack_upload_progress_title)
                    },
                )
            },
            text = {
                Column {
                    Text(
                        if (isEditMode) {
                            stringResource(R.string.user_pack_upload_progress_hint_save)
                        } else {
                            stringResource(R.string.user_pack_upload_progress_hint)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.cancelUpload() },
                ) { Text("取消") }
            },
        )
    }
}

/**
 * Renders a pack card straight from the raw form values. The cover model is passed untyped to
 * Coil, so a Uri or a URL string both load, and null draws a placeholder icon. The enabled and
 * onClick parameters make the whole card a tap target, and showPickOverlay lays a tinted banner
 * over the top edge.
 */
@Composable
fun UserPackUploadLivePreviewCard(
    coverModel: Any?,
    packName: String,
    packCode: String,
    introduction: String,
    enabled: Boolean,
    onClick: () -> Unit,
    showPickOverlay: Boolean = true,
) {
    val pal = LocalHomePalette.current
    val ctx = LocalContext.current
    // The clip comes before clickable, so the press ripple is cut to the same rounded shape as the
    // card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HomeUiTokens.cardRadius))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(HomeUiTokens.cardRadius),
        colors = CardDefaults.cardColors(containerColor = pal.collegeCardTint),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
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
                    // With no model there is no Coil request at all, and a tinted box with an
                    // image icon fills the logo area instead.
                    if (coverModel == null) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(pal.collegeImageBg),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Image,
                                contentDescription = null,
                                modifier = Modifier.size(34.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // The scale of 1.06 enlarges the cropped image past the clipped box by 6
                        // percent, so a little more of its edges is cut off at the rounded
                        // corners.
                        AsyncImage(
                            model = ImageRequest.Builder(ctx)
                                .data(coverModel)
                                .crossfade(true)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .scale(1.06f),
                            contentScale = ContentScale.Crop,
                            alignment = Alignment.Center,
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Blank or whitespace-only names fall back to a preview placeholder, so the
                    // card never shows an empty title. The title is limited to two lines with an
                    // ellipsis.
                    Text(
                        text = packName.trim().ifBlank { "资源包名称（预览）" },
                        color = pal.collegeTitle,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // The code row is left out entirely when it is blank, so the layout closes up
                    // instead of showing an empty label.
                    val trimmedCode = packCode.trim()
                    if (trimmedCode.isNotBlank()) {
                        Text(
                            text = "标识：$trimmedCode",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 2.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The introduction has its own placeholder and is capped at three lines, so
                    // long text cannot make the card grow without bound.
                    Text(
                        text = introduction.trim().ifBlank { "简介（预览）" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Declared after the Row inside the same Box, so the banner is drawn on top of the
            // card content, pinned to the top edge across the full width.
            if (showPickOverlay) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.35f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = "点击上传资源包",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
/**
 * 顶部 zip 选择/校验提示卡片。
 * 负责显示当前是“正在校验”还是“校验失败”，点击后重新选择压缩包。
 */
private fun UploadValidationStatusCard(
    zipSelected: Boolean,
    validating: Boolean,
    validationError: String?,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    // A null error is treated like an empty string. Any non-blank text counts as failure, even
    // when zipSelected is false.
    val errorText = validationError ?: ""
    val failed = errorText.isNotBlank()
    // Success needs all three conditions: a zip picked, no validation running, and no error. With
    // no zip picked and no error, the card stays in its neutral prompt state.
    val isSuccess = zipSelected && !validating && !failed
    // The background checks failure first, but the icon and the text check validating first. So a
    // run with validating true while an old error is still set shows the spinner and the checking
    // message on the error-coloured background.
    val containerColor = when {
        failed -> MaterialTheme.colorScheme.errorContainer
        isSuccess -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one leading indicator is shown, chosen in the order validating, failed,
                // success, idle: a spinner, an error icon, a check mark or an upload icon.
                if (validating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else if (failed) {
                    Icon(
                        imageVector = Icons.Filled.Error,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )
                } else if (isSuccess) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.UploadFile,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The title uses the same priority order as the icon, so the two always describe
                // the same state.
                Text(
                    text = when {
                        validating -> "正在校验数据包..."
                        failed -> "数据包校验失败"
                        isSuccess -> "数据包校验通过"
                        else -> "点击选择数据包"
                    },
                    color = when {
                        failed -> MaterialTheme.colorScheme.onErrorContainer
                        isSuccess -> MaterialTheme.colorScheme.onPrimaryContainer
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // On failure the view model's error text is shown word for word. The other states show
            // fixed explanatory text.
            Text(
                text = when {
                    validating -> "请稍候，正在读取压缩包结构与头像文件。"
                    failed -> errorText
                    isSuccess -> "格式完整，可直接上传。点击此卡片可重新选择压缩包。"
                    else -> "选择后会自动提取头像并校验格式。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (failed) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else if (isSuccess) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

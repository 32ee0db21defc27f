/*
 * Holds the editable form for building a student resource pack as one immutable state flow, in one
 * of two schemes: a Normal flat list of audio lines, or a SpecialTable of named categories that
 * each hold lines. Each setter replaces the form with a copy inside `_state.update`, and rows and
 * categories are found by `rowKey` and `key`, not by list position. `buildAndImport` validates the
 * form, builds the pack through the repository with registry writing and zip export, then may
 * upload the zip in a child job. `exportPreview` validates more loosely and runs
 * `buildPreviewResult` off the main thread. One `MediaPlayer` plays line previews, and `onCleared`
 * cancels any upload and releases that player.
 */
package com.selbevex.bavoice.ui.store

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.SpecialCategoryBuildInput
import com.selbevex.bavoice.data.StudentPackBuildParams
import com.selbevex.bavoice.data.StudentPackBuildRepository
import com.selbevex.bavoice.data.StudentPackScheme
import com.selbevex.bavoice.data.UserResourcePackRepository
import com.selbevex.bavoice.util.StudentResourcePackZipValidator
import com.selbevex.bavoice.util.ZipOpenIntentHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state lives in the single `_state` flow, while the preview player and the upload job are
 * plain fields that change outside that flow.
 */
class ResourcePackMakeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Used for two things: looking up display names of picked files, and running the pack build in
     * `buildAndImport`.
     */
    internal val repository = StudentPackBuildRepository(application)
    private val cloudRepo = UserResourcePackRepository(application)
    private val prefs = AppPreferences(application)

    /**
     * Every mutation goes through `update`, which re-applies its lambda when another writer got
     * there first, so setters called from different coroutines do not lose each other's changes.
     */
    internal val _state = MutableStateFlow(ResourcePackMakeUiState())
    val state: StateFlow<ResourcePackMakeUiState> = _state.asStateFlow()

    /**
     * Holds at most one preview at a time, because `playLinePreview` stops the previous player
     * before creating a new one.
     */
    private var linePreviewPlayer: MediaPlayer? = null
    /**
     * Assigned each time `buildAndImport` starts an upload, so it only refers to the most recent
     * upload.
     */
    internal var cloudUploadJob: Job? = null

    /**
     * The upload is cancelled before the player is released, so no upload keeps running after the
     * view model is cleared.
     */
    override fun onCleared() {
        cloudUploadJob?.cancel()
        stopLinePreview()
        super.onCleared()
    }

    /**
     * Cancelling fires the `invokeOnCompletion` handler set in `buildAndImport`, which clears
     * `isCloudUploading`. The finish dialog stays at the `ZipReady` value set before the upload
     * began.
     */
    fun cancelCloudUpload() {
        cloudUploadJob?.cancel()
    }

    fun dismissFinishDialog() {
        _state.update { it.copy(finishDialog = null) }
    }

    fun clearFeedback() {
        _state.update { it.copy(message = null, errorMessage = null) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /**
     * If the scheme really changes, the rows carry over to the new scheme. The other scheme's list
     * is left in the form unchanged. Calling it with the current scheme only writes the scheme
     * back.
     */
    fun setScheme(scheme: StudentPackScheme) {
        _state.update { s ->
            val f = s.form
            // Normal to SpecialTable wraps the current lines in one new category. For example,
            // [blank, A with audio] becomes one category holding [blank, A]. [blank, blank]
            // becomes one category holding a single fresh row, because no row has audio.
            val nf = when {
                scheme == StudentPackScheme.SpecialTable && f.scheme == StudentPackScheme.Normal ->
                    f.copy(
                        scheme = scheme,
                        categories = listOf(
                            SpecialCategoryForm(
                                lines = f.lines.takeIf { lineList -> lineList.any { it.uri != null } }
                                    ?: listOf(AudioLineForm()),
                            ),
                        ),
                    )
                // SpecialTable to Normal joins every category's lines in order, so categories of 2
                // and 3 rows give 5 lines. Category names and texts are not carried into the
                // Normal list.
                scheme == StudentPackScheme.Normal && f.scheme == StudentPackScheme.SpecialTable ->
                    f.copy(
                        scheme = scheme,
                        lines = f.categories.flatMap { it.lines }.ifEmpty { listOf(AudioLineForm()) },
                    )
                else -> f.copy(scheme = scheme)
            }
            s.copy(form = nf)
        }
    }

    /**
     * Keeps only ASCII letters and digits, so "ab-1中" becomes "ab1". Because of this, the regex
     * check in `validateForBuild` can only fail on input the filter has not seen.
     */
    fun setPackId(value: String) {
        val filtered = value.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
        _state.update { it.copy(form = it.form.copy(packId = filtered)) }
    }

    fun setPackDisplayName(value: String) {
        _state.update { it.copy(form = it.form.copy(packDisplayName = value)) }
    }

    fun setLinkUrl(value: String) {
        _state.update { it.copy(form = it.form.copy(linkUrl = value)) }
    }

    fun setLinkDisplayText(value: String) {
        _state.update { it.copy(form = it.form.copy(linkDisplayText = value)) }
    }

    fun setResourceDescription(value: String) {
        _state.update { it.copy(form = it.form.copy(resourceDescription = value)) }
    }

    /**
     * Turning the option on fills each blank cloud field from its pack counterpart, for example
     * `cloudPackCode` from `packId`. Turning it off keeps what was typed. Both directions reset
     * `cloudUploadSucceeded`.
     */
    fun setSubmitToCloud(enabled: Boolean) {
        _state.update { s ->
            val f = s.form
            val nf = if (!enabled) {
                f.copy(submitToCloud = false)
            } else {
                f.copy(
                    submitToCloud = true,
                    cloudPackName = f.cloudPackName.ifBlank { f.packDisplayName },
                    cloudPackCode = f.cloudPackCode.ifBlank { f.packId },
                    cloudIntroduction = f.cloudIntroduction.ifBlank { f.resourceDescription },
                )
            }
            s.copy(form = nf, cloudUploadSucceeded = false)
        }
    }

    fun setCloudPackName(value: String) {
        _state.update { it.copy(form = it.form.copy(cloudPackName = value)) }
    }

    fun setCloudPackCode(value: String) {
        _state.update { it.copy(form = it.form.copy(cloudPackCode = value)) }
    }

    fun setCloudIntroduction(value: String) {
        _state.update { it.copy(form = it.form.copy(cloudIntroduction = value)) }
    }

    /**
     * The display-name query runs on the calling thread before the state update. The same pattern
     * applies to the student image and the background.
     */
    fun setAvatarUri(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val name = repository.queryDisplayName(resolver, uri)
        _state.update { it.copy(form = it.form.copy(uriAvatar = uri, avatarDisplayName = name)) }
    }

    fun setStudentImageUri(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val name = repository.queryDisplayName(resolver, uri)
        _state.update { it.copy(form = it.form.copy(uriStudentImage = uri, studentImageDisplayName = name)) }
    }

    fun setBackgroundUri(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val name = repository.queryDisplayName(resolver, uri)
        _state.update { it.copy(form = it.form.copy(uriBackground = uri, backgroundDisplayName = name)) }
    }

    /** 去掉开头连续的空白占位行（无音频且无文案）。 */
    private fun trimLeadingBlankPlaceholderRows(rows: List<AudioLineForm>): List<AudioLineForm> {
        // Drops blank rows only until the first row that has audio or a non-blank caption. For
        // example, [blank, A, blank] becomes [A, blank]. A list of only blank rows becomes empty.
        val out = ArrayList<AudioLineForm>()
        var seenNonBlankPrefix = false
        for (row in rows) {
            if (seenNonBlankPrefix) {
                out.add(row)
            } else if (row.uri != null || row.caption.isNotBlank()) {
                seenNonBlankPrefix = true
                out.add(row)
            } // 丢弃当前仍在开头的空占位行
        }
        return out
    }

    /**
     * 批量选中的多个音频按选择顺序追加为台词行；[categoryKey] 为空时追加到普通台词列表。
     * @return 与 [uris] 一一对应的新建行的 [AudioLineForm.rowKey]。
     */
    fun appendAudiosFromUris(uris: List<Uri>, categoryKey: String?): List<String> {
        // An empty input returns at once and leaves the state unchanged.
        if (uris.isEmpty()) return emptyList()
        val resolver = getApplication<Application>().contentResolver
        // New rows are built once, outside `update`, so a retried update lambda reuses the same
        // rows and keys. Each caption starts from the file name, for example "hello.mp3" gives
        // "hello".
        val newRows = uris.map { uri ->
            val name = repository.queryDisplayName(resolver, uri)
            AudioLineForm(
                uri = uri,
                audioDisplayName = name,
                caption = defaultCaptionFromFileName(name),
            )
        }
        // These keys are returned in the same order as `uris`, so the caller can later pass them
        // to `applyBatchCaptions`.
        val rowKeys = newRows.map { it.rowKey }
        _state.update { s ->
            val f = s.form
            // The Normal scheme ignores `categoryKey`. Under SpecialTable, a null key appends to
            // the `lines` list instead. The leading-blank trim removes the single empty
            // placeholder row, so the picked files become the first rows.
            if (f.scheme == StudentPackScheme.Normal || categoryKey == null) {
                val merged = trimLeadingBlankPlaceholderRows(f.lines) + newRows
                s.copy(form = f.copy(lines = merged))
            } else {
                // If no category matches `categoryKey`, every category is kept as it is, so no row
                // is added, yet the keys are still returned.
                val cats = f.categories.map { cat ->
                    if (cat.key != categoryKey) {
                        cat
                    } else {
                        cat.copy(lines = trimLeadingBlankPlaceholderRows(cat.lines) + newRows)
                    }
                }
                s.copy(form = f.copy(categories = cats))
            }
        }
        return rowKeys
    }

    /**
     * Works the same way as `appendAudiosFromUris`, but uses the name supplied with each Uri
     * instead of querying the content resolver.
     */
    fun appendAudiosFromNamedUris(entries: List<Pair<String, Uri>>, categoryKey: String?): List<String> {
        if (entries.isEmpty()) return emptyList()
        val newRows = entries.map { (name, uri) ->
            AudioLineForm(
                uri = uri,
                audioDisplayName = name,
                caption = defaultCaptionFromFileName(name),
            )
        }
        val rowKeys = newRows.map { it.rowKey }
        _state.update { s ->
            val f = s.form
            if (f.scheme == StudentPackScheme.Normal || categoryKey == null) {
                val merged = trimLeadingBlankPlaceholderRows(f.lines) + newRows
                s.copy(form = f.copy(lines = merged))
            } else {
                val cats = f.categories.map { cat ->
                    if (cat.key != categoryKey) {
                        cat
                    } else {
                        cat.copy(lines = trimLeadingBlankPlaceholderRows(cat.lines) + newRows)
                    }
                }
                s.copy(form = f.copy(categories = cats))
            }
        }
        return rowKeys
    }

    /** 按 rowKey 批量写回对应行的 caption。 */
    fun applyBatchCaptions(
        categoryKey: String?,
        rowKeys: List<String>,
        captions: List<String>,
    ) {
        // A count mismatch is a no-op. If a key appears twice, `toMap` keeps the later caption.
        // Rows whose key is absent keep their caption, and keys that match no row are ignored.
        if (rowKeys.size != captions.size) return
        val map = rowKeys.zip(captions).toMap()
        if (map.isEmpty()) return
        _state.update { s ->
            val f = s.form
            // Chooses the target list by the same scheme and key rule as the append methods, so
            // captions land on the rows those methods just added.
            if (f.scheme == StudentPackScheme.Normal || categoryKey == null) {
                val lines = f.lines.map { line ->
                    val cap = map[line.rowKey]
                    if (cap == null) line else line.copy(caption = cap)
                }
                s.copy(form = f.copy(lines = lines))
            } else {
                val cats = f.categories.map { cat ->
                    if (cat.key != categoryKey) {
                        cat
                    } else {
                        val lines = cat.lines.map { line ->
                            val cap = map[line.rowKey]
                            if (cap == null) line else line.copy(caption = cap)
                        }
                        cat.copy(lines = lines)
                    }
                }
                s.copy(form = f.copy(categories = cats))
            }
        }
    }

    /**
     * `substringBeforeLast` returns the whole name when there is no dot, so "a.b.wav" gives "a.b"
     * and "clip" stays "clip". A null name, or one like ".mp3", falls back to the default caption.
     */
    private fun defaultCaptionFromFileName(displayName: String?): String {
        val base = displayName.orEmpty().substringBeforeLast('.').trim()
        return base.ifBlank { "台词" }
    }

    /**
     * Changes only the Normal list. An unknown `rowKey` leaves every line unchanged.
     */
    fun setLineCaptionNormal(rowKey: String, value: String) {
        _state.update { s ->
            val f = s.form
            val lines = f.lines.map { if (it.rowKey == rowKey) it.copy(caption = value) else it }
            s.copy(form = f.copy(lines = lines))
        }
    }

    /**
     * The name lookup happens before `update`, so a retried lambda does not query the resolver
     * again.
     */
    fun setLineUriNormal(rowKey: String, uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val name = repository.queryDisplayName(resolver, uri)
        _state.update { s ->
            val f = s.form
            val lines = f.lines.map {
                if (it.rowKey == rowKey) {
                    it.copy(uri = uri, audioDisplayName = name)
                } else {
                    it
                }
            }
            s.copy(form = f.copy(lines = lines))
        }
    }

    /**
     * Category edits match on `key`. An unknown key changes nothing.
     */
    fun setCategoryName(categoryKey: String, value: String) {
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { if (it.key == categoryKey) it.copy(name = value) else it }
            s.copy(form = f.copy(categories = cats))
        }
    }

    fun setCategoryText(categoryKey: String, value: String) {
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { if (it.key == categoryKey) it.copy(text = value) else it }
            s.copy(form = f.copy(categories = cats))
        }
    }

    /**
     * Only the row with this key inside the matching category changes. Rows with the same key in
     * other categories are not touched.
     */
    fun setLineCaptionInCategory(categoryKey: String, rowKey: String, value: String) {
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { cat ->
                if (cat.key != categoryKey) {
                    cat
                } else {
                    val lines = cat.lines.map { if (it.rowKey == rowKey) it.copy(caption = value) else it }
                    cat.copy(lines = lines)
                }
            }
            s.copy(form = f.copy(categories = cats))
        }
    }

    /**
     * Same as `setLineUriNormal`, but scoped to one category.
     */
    fun setLineUriInCategory(categoryKey: String, rowKey: String, uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val name = repository.queryDisplayName(resolver, uri)
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { cat ->
                if (cat.key != categoryKey) {
                    cat
                } else {
                    val lines = cat.lines.map {
                        if (it.rowKey == rowKey) {
                            it.copy(uri = uri, audioDisplayName = name)
                        } else {
                            it
                        }
                    }
                    cat.copy(lines = lines)
                }
            }
            s.copy(form = f.copy(categories = cats))
        }
    }

    /**
     * Adds a blank row with no audio. `validateForBuild` rejects the form until that row gets
     * audio or is removed.
     */
    fun addLineNormal() {
        _state.update { it.copy(form = it.form.copy(lines = it.form.lines + AudioLineForm())) }
    }

    /**
     * The list is never left empty. Removing the last row replaces it with a fresh blank row.
     */
    fun removeLineNormal(rowKey: String) {
        _state.update { s ->
            val f = s.form
            val nl = f.lines.filter { it.rowKey != rowKey }
            val nl2 = nl.ifEmpty { listOf(AudioLineForm()) }
            s.copy(form = f.copy(lines = nl2))
        }
    }

    /**
     * New categories start blank. A blank name fails `validateForBuild` until it is filled in.
     */
    fun addCategory() {
        _state.update { it.copy(form = it.form.copy(categories = it.form.categories + SpecialCategoryForm())) }
    }

    /**
     * Like the line lists, categories never drop to zero. Removing the last one leaves a fresh
     * blank category.
     */
    fun removeCategory(categoryKey: String) {
        _state.update { s ->
            val f = s.form
            val nc = f.categories.filter { it.key != categoryKey }.ifEmpty { listOf(SpecialCategoryForm()) }
            s.copy(form = f.copy(categories = nc))
        }
    }

    /**
     * An unknown category key adds nothing.
     */
    fun addLineInCategory(categoryKey: String) {
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { cat ->
                if (cat.key != categoryKey) {
                    cat
                } else {
                    cat.copy(lines = cat.lines + AudioLineForm())
                }
            }
            s.copy(form = f.copy(categories = cats))
        }
    }

    /**
     * Removing a category's last row leaves one blank row, keeping every category non-empty.
     */
    fun removeLineFromCategory(categoryKey: String, rowKey: String) {
        _state.update { s ->
            val f = s.form
            val cats = f.categories.map { cat ->
                if (cat.key != categoryKey) {
                    cat
                } else {
                    val nl = cat.lines.filter { it.rowKey != rowKey }.ifEmpty { listOf(AudioLineForm()) }
                    cat.copy(lines = nl)
                }
            }
            s.copy(form = f.copy(categories = cats))
        }
    }

    /** 取当前表格/分类下所有台词行的主键。 */
    fun rowKeysForBatchEdit(categoryKey: String?): List<String> {
        // Reads the current state once. A key that matches no category gives an empty list, not an
        // error.
        val f = _state.value.form
        return if (f.scheme == StudentPackScheme.Normal || categoryKey == null) {
            f.lines.map { it.rowKey }
        } else {
            f.categories.firstOrNull { it.key == categoryKey }?.lines?.map { it.rowKey } ?: emptyList()
        }
    }

    /** [rowKey, 文件名, 台词] 与 [rowKeys] 顺序一致。 */
    fun snapshotLinesForBatch(categoryKey: String?, rowKeys: List<String>): List<Triple<String, String, String>> {
        // Missing keys become empty strings, so the result always has one entry per element of
        // `rowKeys`, in the same order.
        val f = _state.value.form
        val lines =
            if (f.scheme == StudentPackScheme.Normal || categoryKey == null) {
                f.lines
            } else {
                f.categories.firstOrNull { it.key == categoryKey }?.lines ?: emptyList()
            }
        val map = lines.associateBy { it.rowKey }
        return rowKeys.map { k ->
            val l = map[k]
            Triple(k, l?.audioDisplayName ?: "", l?.caption ?: "")
        }
    }

    /**
     * A null Uri is ignored. The work runs on Main, so creating, starting and releasing the player
     * all happen on one thread.
     */
    fun playLinePreview(uri: Uri?) {
        if (uri == null) return
        viewModelScope.launch(Dispatchers.Main) {
            // Releases any running preview first, so starting a new clip cuts off the old one.
            stopLinePreview()
            try {
                // `MediaPlayer.create` returns null when it cannot prepare the Uri. The null-safe
                // calls then do nothing, and the field is left null.
                val mp = MediaPlayer.create(getApplication<Application>(), uri)
                linePreviewPlayer = mp
                // When playback completes, the player is released and the field is cleared, so a
                // finished clip does not hold onto the player.
                mp?.setOnCompletionListener { stopLinePreview() }
                mp?.start()
            } catch (_: Throwable) {
                // 预览失败时忽略
            }
        }
    }

    /**
     * With no player this only writes null, so repeated calls from completion, `onCleared` and
     * `playLinePreview` are harmless.
     */
    fun stopLinePreview() {
        linePreviewPlayer?.release()
        linePreviewPlayer = null
    }

    /**
     * Turns the form into build parameters. Each `line.uri!!` relies on `validateForBuild` having
     * already rejected any row without audio.
     */
    internal fun buildParams(
        f: ResourcePackMakeForm,
        targetStudentCode: String?,
        writeRegistry: Boolean,
        exportZip: Boolean,
    ): StudentPackBuildParams {
        // Callers run validateForBuild first, so a missing avatar or student image only surfaces
        // here as a thrown error. Both call sites wrap this in runCatching, which turns it into
        // errorMessage. The special table needs no student image.
        val av = f.uriAvatar ?: error("internal: avatar")
        return when (f.scheme) {
            // Normal packs send the separate student image and always pass a null background.
            StudentPackScheme.Normal ->
                StudentPackBuildParams(
                    scheme = f.scheme,
                    packIdRaw = f.packId,
                    packDisplayName = f.packDisplayName,
                    linkUrl = f.linkUrl,
                    linkDisplayText = f.linkDisplayText,
                    resourceDescription = f.resourceDescription,
                    normalLines = f.lines.map { line ->
                        line.uri!! to line.caption
                    },
                    uriAvatar = av,
                    uriStudentImage = f.uriStudentImage ?: error("internal: student image"),
                    uriBackground = null,
                    targetStudentCode = targetStudentCode,
                    writeRegistry = writeRegistry,
                    exportZip = exportZip,
                )
            // The special table sends the avatar a second time as the student image and passes the
            // chosen background. Categories keep their order, and each becomes a name, a text and
            // a list of (uri, caption) pairs.
            StudentPackScheme.SpecialTable ->
                StudentPackBuildParams(
                    scheme = f.scheme,
                    packIdRaw = f.packId,
                    packDisplayName = f.packDisplayName,
                    linkUrl = f.linkUrl,
                    linkDisplayText = f.linkDisplayText,
                    resourceDescription = f.resourceDescription,
                    specialCategories = f.categories.map { cat ->
                        SpecialCategoryBuildInput(
                            cat.name,
                            cat.text,
                            cat.lines.map { line ->
                                line.uri!! to line.caption
                            },
                        )
                    },
                    uriAvatar = av,
                    uriStudentImage = av,
                    uriBackground = f.uriBackground,
                    targetStudentCode = targetStudentCode,
                    writeRegistry = writeRegistry,
                    exportZip = exportZip,
                )
        }
    }

    /**
     * The form is captured before launching, so edits made while the build runs do not affect this
     * build.
     */
    fun buildAndImport() {
        val form = _state.value.form
        viewModelScope.launch {
            // Clears earlier messages, the dialog and the cloud result before any check runs, so a
            // failure shows only its own error.
            _state.update {
                it.copy(
                    isWorking = true,
                    isCloudUploading = false,
                    message = null,
                    errorMessage = null,
                    finishDialog = null,
                    cloudUploadSucceeded = false,
                )
            }
            // Cloud fields are checked only when the build checks passed and cloud submission is
            // on. The first error found wins.
            val buildErr = validateForBuild(form, preview = false)
            val cloudErr = if (buildErr == null && form.submitToCloud) validateForCloudUpload(form) else null
            val err = buildErr ?: cloudErr
            if (err != null) {
                _state.update { it.copy(isWorking = false, errorMessage = err) }
                return@launch
            }
            // A null or blank session token stops the run before any build work, but only when
            // cloud submission is requested.
            if (form.submitToCloud && prefs.userSessionToken.isNullOrBlank()) {
                _state.update {
                    it.copy(isWorking = false, errorMessage = "请先登录业务账号后再提交到云资源")
                }
                return@launch
            }
            // `runCatching` covers both a failed `Result` from `buildPack` and the errors
            // `buildParams` can throw. Either way the message ends up in `errorMessage`.
            val result = runCatching {
                repository.buildPack(
                    buildParams(
                        form,
                        targetStudentCode = null,
                        writeRegistry = true,
                        exportZip = true,
                    ),
                ).getOrThrow()
            }.getOrElse { e ->
                _state.update {
                    it.copy(isWorking = false, errorMessage = e.message ?: e.toString(), finishDialog = null)
                }
                return@launch
            }
            // A build can succeed without a zip path. The dialog then shows `ZipMissing` instead
            // of `ZipReady`.
            val zipPathValue = result.zipPath
            val zipReady = if (zipPathValue != null) {
                ResourcePackFinishDialog.ZipReady(zipPathValue)
            } else {
                ResourcePackFinishDialog.ZipMissing
            }
            // Without cloud submission, the run ends here with only the finish dialog.
            if (!form.submitToCloud) {
                _state.update {
                    it.copy(isWorking = false, message = null, errorMessage = null, finishDialog = zipReady)
                }
                return@launch
            }
            // An upload needs the exported zip. With no zip path, the dialog is shown together
            // with an error explaining that.
            if (zipPathValue == null) {
                _state.update {
                    it.copy(
                        isWorking = false,
                        finishDialog = zipReady,
                        errorMessage = getApplication<Application>().getString(
                            R.string.resource_pack_make_cloud_need_zip,
                        ),
                    )
                }
                return@launch
            }
            // `isWorking` drops while `isCloudUploading` rises, so the dialog can show the zip as
            // soon as it exists while the upload continues.
            _state.update { it.copy(isWorking = false, isCloudUploading = true, finishDialog = zipReady) }
            // Launched as a child of the build coroutine, so it is also cancelled when
            // `viewModelScope` is cancelled.
            cloudUploadJob = launch {
                val upload = uploadBuiltZipToCloud(form, zipPathValue)
                // On success the dialog is upgraded to `ZipAndCloud`. On failure it is replaced by
                // `CloudUploadFailed`, using the error's message, then its text, then a default.
                when {
                    upload.isSuccess -> {
                        _state.update {
                            it.copy(
                                isCloudUploading = false,
                                finishDialog = ResourcePackFinishDialog.ZipAndCloud(zipPathValue),
                            )
                        }
                    }
                    else -> {
                        val uploadErr = upload.exceptionOrNull()
                        _state.update {
                            it.copy(
                                isCloudUploading = false,
                                finishDialog = ResourcePackFinishDialog.CloudUploadFailed(
                                    detail = uploadErr?.message ?: uploadErr?.toString() ?: "未知错误",
                                ),
                            )
                        }
                    }
                }
            }
            // However the upload ends, cancelled too, the page leaves its uploading state.
            cloudUploadJob?.invokeOnCompletion { _state.update { it.copy(isCloudUploading = false) } }
        }
    }

    /**
     * Runs on IO. Any failure before the upload is returned as a failed `Result`, so the caller
     * shows it as a failed upload rather than crashing.
     */
    internal suspend fun uploadBuiltZipToCloud(
        form: ResourcePackMakeForm,
        zipPath: String,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            val appCtx = getApplication<Application>()
            // Converts the exported file path into a content Uri. A null result stops the upload
            // before validation.
            val zipUri = ZipOpenIntentHelper.zipPathToContentUri(appCtx, zipPath)
                ?: return@withContext Result.failure(IllegalStateException("无法读取导出的 zip 文件"))
            // The zip must pass validation before anything is sent. A failed check uses its own
            // message, or a generic one when it has none.
            val validation = StudentResourcePackZipValidator.validate(appCtx, zipUri)
            if (!validation.ok) {
                return@withContext Result.failure(
                    IllegalStateException(validation.message ?: "资源包格式不正确"),
                )
            }
            // Prefers the avatar found inside the validated zip as the cover, and falls back to
            // the avatar picked in the form.
            val coverUri = validation.avatarUri ?: form.uriAvatar
            val name = form.cloudPackName.trim()
            val code = form.cloudPackCode.trim()
            val intro = form.cloudIntroduction.trim()
            // `map { }` drops whatever value the upload returns, keeping only success or failure.
            cloudRepo.upload(
                zipUri,
                coverUri,
                name,
                code,
                intro,
            ).map { }
        }

    /**
     * 依据当前表单与已选文件生成预览，成功后调用 [onNavigate]。
     */
    fun exportPreview(onNavigate: () -> Unit) {
        // Unlike `buildAndImport`, this does not clear `finishDialog` or touch the cloud flags.
        val form = _state.value.form
        viewModelScope.launch {
            _state.update { it.copy(isWorking = true, message = null, errorMessage = null) }
            // With `preview = true` the pack ID checks are skipped, so a preview works before an
            // ID is entered.
            val err = validateForBuild(form, preview = true)
            if (err != null) {
                _state.update { it.copy(isWorking = false, errorMessage = err) }
                return@launch
            }
            // The preview is built on IO. Only the `isWorking` and `errorMessage` fields are
            // updated afterwards.
            val out = withContext(Dispatchers.IO) { buildPreviewResult(form) }
            _state.update { s ->
                out.fold(
                    onSuccess = {
                        s.copy(
                            isWorking = false,
                            errorMessage = null,
                        )
                    },
                    onFailure = { e ->
                        s.copy(
                            isWorking = false,
                            errorMessage = e.message ?: e.toString(),
                        )
                    },
                )
            }
            // Navigation happens only after the state update, and only on success.
            if (out.isSuccess) onNavigate()
        }
    }

    /**
     * Returns the first problem as a message, or null when the form can be built. For example, a
     * SpecialTable whose second category has no name is reported with the number 2, because
     * numbering starts at 1.
     */
    private fun validateForBuild(f: ResourcePackMakeForm, preview: Boolean): String? {
        if (!preview && f.packId.isBlank()) return "请填写资源包 ID（将作为学生代号）"
        if (!preview && !f.packId.matches(Regex("^[A-Za-z0-9]+$"))) {
            return "资源包 ID 仅支持英文字母与数字"
        }
        // The avatar is required in both schemes and in preview mode.
        if (f.uriAvatar == null) return "请选择头像（必选）"
        when (f.scheme) {
            StudentPackScheme.Normal -> {
                if (f.uriStudentImage == null) return "请选择资源立绘"
                if (f.lines.any { it.uri == null }) return "每条台词都需要选择音频"
            }
            StudentPackScheme.SpecialTable -> {
                if (f.uriBackground == null) return "请选择背景图"
                if (f.categories.isEmpty()) return "请至少添加一个分类"
                for ((i, cat) in f.categories.withIndex()) {
                    if (cat.name.isBlank()) return "第 ${i + 1} 个分类名称不能为空（对应 datafrom 分组 name）"
                    // An unnamed category cannot reach this check, because the name check above
                    // returns first. The name fallback in this message therefore applies only when
                    // a name is present.
                    if (cat.lines.any { it.uri == null }) return "分类「${cat.name.ifBlank { "#${i + 1}" }}」内每条都需要音频"
                }
            }
        }
        return null
    }

    /**
     * Only blank checks are made, in the order name, code, introduction. `uploadBuiltZipToCloud`
     * later trims all three.
     */
    private fun validateForCloudUpload(form: ResourcePackMakeForm): String? {
        if (form.cloudPackName.isBlank()) return "请填写云资源包名称"
        if (form.cloudPackCode.isBlank()) return "请填写云资源包标识"
        if (form.cloudIntroduction.isBlank()) return "请填写云资源包简介"
        return null
    }
}

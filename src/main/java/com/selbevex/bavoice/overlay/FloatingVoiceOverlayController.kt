/*
 * Runs a floating overlay that browses downloaded voice packages by academy, by student or by a
 * global student search, then lists one package's voice lines and either plays a line or passes
 * its audio to a QQ voice replacer. All UI state sits in one MutableStateFlow of
 * FloatingOverlayUiState, which the coroutines in this class update on the main dispatcher. Each
 * navigation call first switches the panel and sets a loading flag, then fills in the results from
 * DownloadedPackageIndex. The playing key and non-null errors from VoicePlaybackEngine are copied
 * into the same state. release must be called at the end; it frees playback and cancels every
 * coroutine launched here.
 */
package com.selbevex.bavoice.overlay

import android.app.Application
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.VoiceLineDto
import com.selbevex.bavoice.qq.QqVoiceReplacer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FloatingVoiceOverlayController(application: Application) {
    private val index = DownloadedPackageIndex(application)
    private val packageRepo = StudentPackageRepository(application)
    private val qqReplacer = QqVoiceReplacer(application)
    internal val playback = VoicePlaybackEngine(application)

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * state updates at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(FloatingOverlayUiState())
    val state: StateFlow<FloatingOverlayUiState> = _state.asStateFlow()

    init {
        scope.launch {
            // Mirrors the engine's current line key so the UI can mark which voice line is
            // playing; a null key is copied as well.
            playback.playingLineKey.collect { key ->
                _state.update { it.copy(playingLineKey = key) }
            }
        }
        scope.launch {
            playback.error.collect { err ->
                if (err != null) {
                    _state.update { it.copy(error = err) }
                }
            }
        }
        // Reads the QQ flags before the first scan starts, so even the first emitted states carry
        // the current configuration.
        syncQqReplaceFlags()
        refreshAcademies()
    }

    private fun syncQqReplaceFlags() {
        _state.update {
            it.copy(
                qqConfigured = qqReplacer.isFeatureConfigured(),
                qqReplaceActive = qqReplacer.isOverlayReplaceActive(),
            )
        }
    }

    fun toggleQqReplaceMode() {
        // The checks run in order: feature configured, then readiness. If either fails, only an
        // error is shown and the replace mode stays as it was.
        if (!qqReplacer.isFeatureConfigured()) {
            _state.update {
                it.copy(error = "请先在设置 → QQ 语音 中开启并填写 QQ 号")
            }
            return
        }
        val err = qqReplacer.readinessError()
        if (err != null) {
            _state.update { it.copy(error = err) }
            return
        }
        // The replacer flips its own flag and returns the new value. The status hint is set only
        // when the mode turns on and is cleared when it turns off.
        val active = qqReplacer.toggleOverlayReplaceActive()
        _state.update {
            it.copy(
                qqReplaceActive = active,
                error = null,
                qqReplaceStatus = if (active) {
                    "QQ 替换已开启：点击播放将写入最新录音"
                } else {
                    null
                },
            )
        }
    }

    fun refreshAcademies() {
        scope.launch {
            // The panel switches to AcademyList right away. Selections, student and voice lists,
            // and the search text are reset only after the scan returns.
            _state.update { it.copy(loading = true, error = null, panel = FloatingOverlayPanel.AcademyList) }
            val academies = index.scanAcademiesWithDownloads()
            _state.update {
                it.copy(
                    loading = false,
                    academies = academies,
                    students = emptyList(),
                    globalStudents = emptyList(),
                    voices = emptyList(),
                    selectedAcademy = null,
                    selectedPackage = null,
                    searchQuery = "",
                    error = null,
                )
            }
        }
    }

    fun refreshCurrentPanel() {
        // Reloads whatever the current panel shows. StudentList and GlobalStudentSearch keep the
        // typed search text; a VoiceList with no selected package does nothing.
        when (_state.value.panel) {
            FloatingOverlayPanel.AcademyList ->
                refreshAcademies()
            FloatingOverlayPanel.StudentList -> {
                val selectedAcademy = _state.value.selectedAcademy
                if (selectedAcademy == null) {
                    refreshAcademies()
                } else {
                    loadStudentsForAcademy(selectedAcademy, keepSearch = true)
                }
            }
            FloatingOverlayPanel.GlobalStudentSearch ->
                openGlobalStudentSearch(keepSearch = true)
            FloatingOverlayPanel.VoiceList -> {
                val selectedPackage = _state.value.selectedPackage ?: return
                // The stored voiceReturnPanel is passed on purpose: the default would read the
                // current panel, which is VoiceList, and Back would then return to VoiceList
                // itself.
                openPackage(selectedPackage, _state.value.voiceReturnPanel)
            }
        }
    }

    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
    }

    fun setExpanded(expanded: Boolean) {
        _state.update { it.copy(panelExpanded = expanded) }
    }

    fun openGlobalStudentSearch(keepSearch: Boolean = false) {
        scope.launch {
            _state.update {
                it.copy(
                    panel = FloatingOverlayPanel.GlobalStudentSearch,
                    searchQuery = if (keepSearch) it.searchQuery else "",
                    loading = true,
                    error = null,
                )
            }
            // Only globalStudents is replaced; the academy-scoped students list is left as it was.
            val entries = index.scanAllDownloadedStudents()
            _state.update { it.copy(loading = false, globalStudents = entries, error = null) }
        }
    }

    fun openAcademy(academy: DownloadedAcademyEntry) {
        loadStudentsForAcademy(academy, keepSearch = false)
    }

    private fun loadStudentsForAcademy(
        academy: DownloadedAcademyEntry,
        keepSearch: Boolean,
    ) {
        // Students and voices are emptied before the scan, so while it loads the list of the
        // previously opened academy is not shown under the new one.
        scope.launch {
            _state.update {
                it.copy(
                    panel = FloatingOverlayPanel.StudentList,
                    selectedAcademy = academy,
                    searchQuery = if (keepSearch) it.searchQuery else "",
                    loading = true,
                    error = null,
                    students = emptyList(),
                    voices = emptyList(),
                )
            }
            val students = index.scanStudentsForAcademy(academy.code)
            _state.update {
                it.copy(
                    loading = false,
                    students = students,
                    error = null,
                )
            }
        }
    }

    fun openPackage(
        entry: DownloadedPackageEntry,
        returnPanel: FloatingOverlayPanel = _state.value.panel,
    ) {
        scope.launch {
            _state.update {
                it.copy(
                    panel = FloatingOverlayPanel.VoiceList,
                    voicesLoading = true,
                    error = null,
                    selectedPackage = entry,
                    voices = emptyList(),
                    searchQuery = "",
                    voiceReturnPanel = returnPanel,
                )
            }
            // QQ flags are read again on every package open, so settings changed since the
            // controller was built show up in the voice list.
            syncQqReplaceFlags()
            // loadVoiceLines yields a Result. On failure the list stays empty and the exception
            // message is shown, or a fixed fallback text when the message is null.
            index.loadVoiceLines(entry.academyCode, entry.studentCode)
                .onSuccess { voices ->
                    _state.update {
                        it.copy(
                            voicesLoading = false,
                            voices = voices,
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            voicesLoading = false,
                            voices = emptyList(),
                            error = e.message ?: "加载台词失败",
                        )
                    }
                }
        }
    }

    fun navigateBack() {
        // Back goes from VoiceList to the panel it came from, and from either student panel to the
        // academy list; on AcademyList it does nothing.
        when (_state.value.panel) {
            FloatingOverlayPanel.VoiceList -> backFromVoiceList()
            FloatingOverlayPanel.StudentList,
            FloatingOverlayPanel.GlobalStudentSearch,
            -> backToAcademyList()
            FloatingOverlayPanel.AcademyList -> Unit
        }
    }

    private fun backFromVoiceList() {
        // Playback is stopped before leaving, so audio from this package does not keep playing on
        // the panel Back returns to.
        playback.stop()
        val returnPanel = _state.value.voiceReturnPanel
        _state.update {
            it.copy(
                panel = returnPanel,
                voices = emptyList(),
                voicesLoading = false,
                selectedPackage = null,
                error = null,
                searchQuery = if (returnPanel == FloatingOverlayPanel.GlobalStudentSearch) {
                    it.searchQuery
                } else {
                    ""
                },
            )
        }
    }

    private fun backToAcademyList() {
        // The academy list and the global search results are left as they were; only selections,
        // per-academy lists and the search text are cleared.
        playback.stop()
        _state.update {
            it.copy(
                panel = FloatingOverlayPanel.AcademyList,
                students = emptyList(),
                voices = emptyList(),
                voicesLoading = false,
                selectedAcademy = null,
                selectedPackage = null,
                searchQuery = "",
                error = null,
            )
        }
    }

    fun togglePlay(line: VoiceLineDto) {
        val pkg = _state.value.selectedPackage ?: return
        // If the package directory cannot be resolved, the exception is swallowed and the tap is
        // ignored without any error message.
        val packageDir = runCatching {
            packageRepo.localPackageDirectory(pkg.academyCode, pkg.studentCode)
        }.getOrNull() ?: return
        val audioFile = packageRepo.resolveAudioFile(packageDir, line.file)
        if (!audioFile.isFile) {
            _state.update { it.copy(error = "音频不存在：${line.file}") }
            return
        }
        // With QQ replace on, a tap never starts playback: the resolved file is handed to the
        // replacer. For example, tapping a line whose file exists writes that file over the latest
        // QQ recording.
        if (_state.value.qqReplaceActive) {
            replaceLatestPttAndNotify(audioFile)
            return
        }
        playback.togglePlay(packageDir, line)
    }

    private fun replaceLatestPttAndNotify(sourceAudio: File) {
        scope.launch {
            _state.update {
                it.copy(qqReplaceInProgress = true, error = null)
            }
            // The replacement runs on the IO dispatcher; the state updates around it stay on the
            // main dispatcher.
            val result = withContext(Dispatchers.IO) {
                qqReplacer.replaceLatestWithSource(sourceAudio)
            }
            // The progress flag is cleared before the result is checked, so it is reset after both
            // a success and a failure.
            _state.update { it.copy(qqReplaceInProgress = false) }
            result
                .onSuccess { name ->
                    _state.update {
                        it.copy(
                            qqReplaceStatus = "已替换最新录音：$name，返回 QQ 发送",
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(error = e.message ?: "QQ 语音替换失败")
                    }
                }
        }
    }

    fun release() {
        // Playback is released first, then the scope is cancelled, which also stops the two
        // collectors started in init.
        playback.release()
        scope.cancel()
    }
}

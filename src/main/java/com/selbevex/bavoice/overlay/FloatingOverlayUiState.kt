/*
 * Snapshot of what the floating overlay shows: loading flags, the current panel and search text,
 * academy and student lists with their selections, voice lines, playback, error and QQ replacement
 * status.
 */
package com.selbevex.bavoice.overlay

import com.selbevex.bavoice.data.model.VoiceLineDto

/**
 * Defaults describe a collapsed overlay that is still loading and showing the academy list; as a
 * data class, any change produces a new instance through copy.
 */
data class FloatingOverlayUiState(
    val loading: Boolean = true,
    val panelExpanded: Boolean = false,
    val panel: FloatingOverlayPanel = FloatingOverlayPanel.AcademyList,
    val searchQuery: String = "",
    val academies: List<DownloadedAcademyEntry> = emptyList(),
    val selectedAcademy: DownloadedAcademyEntry? = null,
    val students: List<DownloadedPackageEntry> = emptyList(),
    val globalStudents: List<DownloadedPackageEntry> = emptyList(),
    val selectedPackage: DownloadedPackageEntry? = null,
    val voices: List<VoiceLineDto> = emptyList(),
    val voicesLoading: Boolean = false,
    val voiceReturnPanel: FloatingOverlayPanel = FloatingOverlayPanel.StudentList,
    val error: String? = null,
    val playingLineKey: String? = null,
    val qqConfigured: Boolean = false,
    val qqReplaceActive: Boolean = false,
    val qqReplaceInProgress: Boolean = false,
    val qqReplaceStatus: String? = null,
)

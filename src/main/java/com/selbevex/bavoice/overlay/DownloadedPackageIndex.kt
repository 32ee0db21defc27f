package com.selbevex.bavoice.overlay

import com.selbevex.bavoice.data.model.VoiceLineDto

fun List<DownloadedPackageEntry>.filterStudentsBySearch(query: String): List<DownloadedPackageEntry> {
    val q = query.trim()
    // A blank or whitespace-only query returns this same list, unfiltered.
    if (q.isEmpty()) return this
    return filter {
        it.displayName.contains(q, ignoreCase = true) ||
            it.studentCode.contains(q, ignoreCase = true) ||
            it.academyDisplayName.contains(q, ignoreCase = true)
    }
}

fun List<VoiceLineDto>.filterVoiceLinesBySearch(query: String): List<VoiceLineDto> {
    val q = query.trim()
    if (q.isEmpty()) return this
    // Keeps lines whose text or file contains the trimmed query, ignoring case.
    return filter { voice ->
        voice.text.contains(q, ignoreCase = true) ||
            voice.file.contains(q, ignoreCase = true)
    }
}

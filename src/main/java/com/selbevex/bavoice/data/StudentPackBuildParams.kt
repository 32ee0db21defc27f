/*
 * Holds the inputs for building a student pack, with voice lines as Uri-to-text pairs and images
 * given as Uris.
 */
package com.selbevex.bavoice.data

import android.net.Uri

/**
 * Only uriBackground and targetStudentCode are nullable; the lists default to empty and both flags
 * default to true.
 */
data class StudentPackBuildParams(
    val scheme: StudentPackScheme,
    val packIdRaw: String,
    val packDisplayName: String,
    val linkUrl: String,
    val linkDisplayText: String,
    val resourceDescription: String,
    val normalLines: List<Pair<Uri, String>> = emptyList(),
    val specialCategories: List<SpecialCategoryBuildInput> = emptyList(),
    val uriAvatar: Uri,
    val uriStudentImage: Uri,
    val uriBackground: Uri?,
    val targetStudentCode: String? = null,
    val writeRegistry: Boolean = true,
    val exportZip: Boolean = true,
)

/*
 * Holds all input for making a resource pack as one immutable value, changed only through copy().
 */
package com.selbevex.bavoice.ui.store

import android.net.Uri
import com.selbevex.bavoice.data.StudentPackScheme

/**
 * Every property has a default, so ResourcePackMakeForm() starts blank, with lines and categories
 * each holding one default entry rather than being empty, and each image Uri and display name
 * null.
 */
data class ResourcePackMakeForm(
    val scheme: StudentPackScheme = StudentPackScheme.Normal,
    val packId: String = "",
    val packDisplayName: String = "",
    val linkUrl: String = "",
    val linkDisplayText: String = "",
    val resourceDescription: String = "",
    val lines: List<AudioLineForm> = listOf(AudioLineForm()),
    val categories: List<SpecialCategoryForm> = listOf(SpecialCategoryForm()),
    val uriAvatar: Uri? = null,
    val avatarDisplayName: String? = null,
    val uriStudentImage: Uri? = null,
    val studentImageDisplayName: String? = null,
    val uriBackground: Uri? = null,
    val backgroundDisplayName: String? = null,
    val submitToCloud: Boolean = false,
    val cloudPackName: String = "",
    val cloudPackCode: String = "",
    val cloudIntroduction: String = "",
)

package com.selbevex.bavoice.data

/**
 * studentCode and packageDir are always set; only zipPath may be null.
 */
data class StudentPackBuildResult(
    val studentCode: String,
    /** Path of the package directory. */
    val packageDir: String,
    /** Path to exported ZIP, if created. */
    val zipPath: String?,
)

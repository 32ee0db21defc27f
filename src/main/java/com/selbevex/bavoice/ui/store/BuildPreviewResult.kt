/*
 * Builds a preview pack from the form under the fixed preview student code, without writing the
 * registry or exporting a zip.
 */
package com.selbevex.bavoice.ui.store

import com.selbevex.bavoice.data.StudentPackBuildResult
import com.selbevex.bavoice.data.UserImportAcademy

/** 使用固定文件名 `__AppPackPreview__` 构建预览包。 */
internal suspend fun ResourcePackMakeViewModel.buildPreviewResult(form: ResourcePackMakeForm): Result<StudentPackBuildResult> =
    runCatching {
        // Exceptions thrown here become Result.failure; otherwise the Result from buildPack passes
        // through unchanged.
        repository.buildPack(
            buildParams(
                form,
                targetStudentCode = UserImportAcademy.PREVIEW_STUDENT_CODE,
                writeRegistry = false,
                exportZip = false,
            ),
        )
    }.getOrElse { Result.failure(it) }

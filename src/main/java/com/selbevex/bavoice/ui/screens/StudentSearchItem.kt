package com.selbevex.bavoice.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.model.StudentSearchEntry
import com.selbevex.bavoice.ui.navigation.AppRoutes

/**
 * Unlike the list row, each entry carries its own academy code.
 */
private class StudentSearchItem(
    private val items: List<StudentSearchEntry>,
    private val context: Context,
    private val rootNavController: NavHostController
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val entry = items[index]
        StudentSearchRow(
            entry = entry,
            onClick = {
                // Opens the voice screen if the package is already on the device, otherwise the download screen.
                val repo = StudentPackageRepository(context)
                val student = entry.student
                val hasPackage = repo.isPackageDownloaded(entry.academyCode, student.code)
                if (hasPackage) {
                    // The package check runs on every click, so a later download is seen.
                    rootNavController.navigate(
                        AppRoutes.studentVoice(entry.academyCode, student.code, student.name)
                    )
                } else {
                    rootNavController.navigate(
                        AppRoutes.studentPackage(entry.academyCode, student.code, student.name)
                    )
                }
            }
        )
    }
}

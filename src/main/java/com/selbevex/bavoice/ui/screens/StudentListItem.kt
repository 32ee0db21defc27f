package com.selbevex.bavoice.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.model.StudentDto
import com.selbevex.bavoice.ui.student.StudentListViewModel

/**
 * Builds the row for items[index] and wires its click and delete actions.
 */
private class StudentListItem(
    private val items: List<StudentDto>,
    private val academyCode: String,
    private val onStudentClick: (StudentDto) -> Unit,
    private val viewModel: StudentListViewModel,
    private val context: Context
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val student = items[index]
        StudentRow(
            academyCode = academyCode,
            student = student,
            onClick = { onStudentClick(student) },
            onDeleteLocalResources = { item ->
                // Reports the result and reloads the list after a successful delete.
                viewModel.deleteStudentLocalResourcesAsync(item) { ok ->
                    if (ok) {
                        // The toast uses the context passed in at construction.
                        Toast.makeText(
                            context,
                            context.getString(R.string.student_delete_resources_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Only a successful delete reloads, so a failure leaves the shown list
                        // unchanged.
                        viewModel.refresh()
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.student_delete_resources_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )
    }
}

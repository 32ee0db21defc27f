/*
 * Keeps the student list for one academy code: on creation it publishes any cached list at once,
 * then refresh reloads from the repository, replaces the list on success and shows an error
 * message only when no students are on screen. Paging is local to this class: displayedCount
 * starts at one page and loadMore grows it up to the list size. Deletion runs on the IO
 * dispatcher; it removes the student's local package directory and, for the user-import academy,
 * the entry in the local student store, and any failure becomes a false result. The Factory exists
 * because the constructor needs the application and academy code.
 */
package com.selbevex.bavoice.ui.student

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.StudentRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.data.model.StudentDto
import com.selbevex.bavoice.network.NetworkFault

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudentListViewModel(application: Application, private val academyCode: String) : AndroidViewModel(application) {
    private val repository = StudentRepository(application)

    private val _state = MutableStateFlow(StudentListUiState())
    val state: StateFlow<StudentListUiState> = _state.asStateFlow()

    init {
        // Show cached students immediately.
        val cached = repository.readCachedStudents(academyCode)
        // With no cache the state keeps its defaults (empty list, displayedCount 0), so the
        // refresh below starts with the spinner.
        if (cached != null) {
            // displayedCount is clamped to one page: with pageSize 40, 25 cached students give 25
            // and 100 give 40.
            _state.value = _state.value.copy(
                loading = false,
                error = null,
                students = cached.students,
                displayedCount = minOf(_state.value.pageSize, cached.students.size),
                academyDisplayName = cached.academyDisplayName,
            )
        }
        // Always refresh in the background.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Empty list: show loading. Otherwise refresh in the background and keep the list.
            val showSpinner = _state.value.students.isEmpty()
            // The spinner is shown only when the list is empty, so cached rows stay visible during
            // a reload; any old error is cleared before the request.
            _state.update { it.copy(loading = showSpinner, error = null) }
            repository.loadStudents(academyCode)
                .onSuccess { data ->
                    val incoming = data.students
                    // Each successful load resets displayedCount to the first page, so pages
                    // already revealed by loadMore are dropped.
                    val initialDisplayedCount = minOf(_state.value.pageSize, incoming.size)
                    _state.update {
                        it.copy(
                            loading = false,
                            error = null,
                            students = incoming,
                            displayedCount = initialDisplayedCount,
                            academyDisplayName = data.academyDisplayName,
                        )
                    }
                }
                .onFailure { err ->
                    val app = getApplication<Application>()
                    // When a list is already on screen, from the cache or an earlier load, the
                    // failure is not shown and the old list stays.
                    _state.update {
                        it.copy(
                            loading = false,
                            error = if (it.students.isNotEmpty()) null else NetworkFault.userMessage(app, err),
                        )
                    }
                }
        }
    }

    /** Increase visible count by one page. */
    fun loadMore() {
        // The check and the increment run inside update, so both use the same snapshot of the
        // state.
        _state.update { s ->
            if (!s.hasMore) s
            else {
                // Example: displayedCount 40, pageSize 40 and 70 students give 80, clamped to 70,
                // after which hasMore is false.
                val next = (s.displayedCount + s.pageSize).coerceAtMost(s.students.size)
                s.copy(displayedCount = next)
            }
        }
    }

    /**
     * 删除某个任务包在本机的本地目录。
     * Userimport 还会顺手从本地学生池中移除。返回是否成功（任一步出错都会返回 false）。
     */
    suspend fun deleteStudentLocalResources(student: StudentDto): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val app = getApplication<Application>()
            val pkgRepo = StudentPackageRepository(app)
            // Only the user-import academy has entries in the local student store to remove.
            if (academyCode == UserImportAcademy.CODE) {
                val existing = UserImportLocalStudentStore.read(app)
                // The entry is removed by code when the store holds that code; when it does not,
                // the same removal still runs for a student with a negative id.
                if (existing.any { it.code == student.code }) {
                    UserImportLocalStudentStore.remove(app, student.code)
                } else if (student.id < 0) {
                    // id<0 的条目也按学号清理一次。
                    UserImportLocalStudentStore.remove(app, student.code)
                }
            }
            // This runs for every academy after any store removal; an exception from any step
            // makes runCatching report false.
            pkgRepo.deleteLocalPackageDirectory(academyCode, student.code)
        }.isSuccess
    }

    /** UI 入口：异步发起删除，结果通过回调回到主线程。 */
    fun deleteStudentLocalResourcesAsync(student: StudentDto, onResult: (Boolean) -> Unit) {
        // viewModelScope runs on the main dispatcher, so onResult is called on the main thread; it
        // is not called if the scope is cancelled first.
        viewModelScope.launch {
            val ok = deleteStudentLocalResources(student)
            onResult(ok)
        }
    }

    class Factory(private val application: Application, private val academyCode: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(StudentListViewModel::class.java)) {
                return StudentListViewModel(application, academyCode) as T
            }
            // Any other class requested from this factory is rejected.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}

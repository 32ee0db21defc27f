package com.selbevex.bavoice.data

import android.content.Context
import com.selbevex.bavoice.data.model.StudentSearchEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * [AcademyRepository]에서 얻은 전체 학원 목록을 기준으로 학원별 학생 명단을 조회하여
 * 전 학원 학생을 하나의 검색 인덱스로 병합합니다.
 */
class StudentSearchRepository(context: Context) {

    private val appContext: Context = context.applicationContext
    private val academyRepository = AcademyRepository(appContext)
    private val studentRepository = StudentRepository(appContext)

    /**
     * 학원 목록을 확보한 뒤 각 학원의 학생 명단을 [async]로 병렬 로드합니다.
     * 학원 목록 로드에 실패하면 캐시된 목록을 사용하고, 캐시도 비어 있으면 실패를 반환합니다.
     * 개별 학원 로드 실패 시 해당 학원만 빈 목록으로 처리하고 전체 검색은 중단하지 않습니다.
     */
    suspend fun loadAllStudentsIndexed(): Result<List<StudentSearchEntry>> = withContext(Dispatchers.IO) {
        runCatching {
            // When the fresh load fails, the cached list is used; an empty cache rethrows the
            // original failure, which runCatching turns into a failed Result.
            val academies = academyRepository.loadAcademyList().getOrElse { firstFailure ->
                academyRepository.readCachedAcademyList().ifEmpty { throw firstFailure }
            }
            if (academies.isEmpty()) return@runCatching emptyList()

            coroutineScope {
                academies.map { academy ->
                    async {
                        // A failed load for one academy adds no entries instead of failing the
                        // whole index.
                        val studentsData = studentRepository.loadStudents(academy.code).getOrNull()
                            ?: return@async emptyList<StudentSearchEntry>()
                        // A null or blank name from the student data falls back to the academy's
                        // own name.
                        val displayName = studentsData.academyDisplayName
                            ?.takeIf { it.isNotBlank() }
                            ?: academy.name
                        studentsData.students.map { student ->
                            StudentSearchEntry(
                                student = student,
                                academyCode = academy.code,
                                academyName = displayName,
                            )
                        }
                    }
                }.awaitAll().flatten()
            }
        }
    }
}

/*
 * Outcome of an academy list sync: a new list, no change since the last sync, or a failure with
 * its cause.
 */
package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.AcademyDto

sealed class AcademyListSyncResult {
    data class Updated(val list: List<AcademyDto>) : AcademyListSyncResult()
    data object Unchanged : AcademyListSyncResult()
    data class Failed(val cause: Throwable) : AcademyListSyncResult()
}

/*
 * Renders one list entry by index as an AcademyInstituteRow; a click calls onOpenAcademy with that
 * academy's code.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selbevex.bavoice.data.model.AcademyDto

class AcademyItemContent(
  private val items: List<Any?>,
  private val onOpenAcademy: (String) -> Unit
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index]
    val school = item as AcademyDto
    // Keying remember on both the callback and the academy rebuilds the click lambda whenever
    // either one changes.
    AcademyInstituteRow(school, remember(onOpenAcademy, school) {
                                                     { onOpenAcademy(school.code) }
                                                   })
  }
}

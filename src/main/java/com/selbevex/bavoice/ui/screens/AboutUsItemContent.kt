/*
 * Renders one list entry by index as a ClientRoleListRow; tapping the row stores that role in the
 * shared selectedRole state.
 */
package com.selbevex.bavoice.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbevex.bavoice.data.model.ClientRoleDto

class AboutUsItemContent(
  private val items: List<Any?>,
  private val selectedRole: MutableState<ClientRoleDto?>
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index]
    // The cast throws ClassCastException if the list holds anything other than a ClientRoleDto.
    val role = item as ClientRoleDto
      ClientRoleListRow(role, remember(role) {
                                            { selectedRole.value = role }
                                          })
  }
}

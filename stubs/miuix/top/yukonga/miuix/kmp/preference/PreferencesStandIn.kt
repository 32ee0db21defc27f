// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. Preference rows: arrow, switch and dropdown.
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.DropdownImpl
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.ListPopupColumn
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.overlay.OverlayListPopup
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** The common row: leading icon, title and summary, then the trailing action. */
@Composable
private fun PreferenceRow(
    title: String,
    summary: String?,
    icon: (@Composable () -> Unit)?,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.invoke()
        Column(Modifier.weight(1f)) {
            Text(title, style = MiuixTheme.textStyles.main, color = MiuixTheme.colorScheme.onSurface)
            if (summary != null) {
                Text(summary, style = MiuixTheme.textStyles.subtitle, color = MiuixTheme.colorScheme.onBackgroundVariant)
            }
        }
        trailing()
    }
}

@Composable
fun ArrowPreference(
    title: String,
    summary: String? = null,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
) {
    PreferenceRow(title, summary, icon, onClick) {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MiuixTheme.colorScheme.onSurfaceContainerHigh,
        )
    }
}

@Composable
fun SwitchPreference(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    icon: (@Composable () -> Unit)? = null,
) {
    PreferenceRow(title, summary, icon, onClick = { onCheckedChange(!checked) }) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = MiuixTheme.colorScheme.primary),
        )
    }
}

/** Shows the picked item; a tap opens the list popup, and a pick is reported and closes it. */
@Composable
fun OverlayDropdownPreference(
    title: String,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    icon: (@Composable () -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    PreferenceRow(title, null, icon, onClick = { expanded = true }) {
        Text(
            items.getOrElse(selectedIndex) { "" },
            style = MiuixTheme.textStyles.subtitle,
            color = MiuixTheme.colorScheme.onBackgroundVariant,
        )
        Box {
            Icon(Icons.Filled.UnfoldMore, contentDescription = null, tint = MiuixTheme.colorScheme.onSurfaceContainerHigh)
            OverlayListPopup(
                show = expanded,
                alignment = PopupPositionProvider.Align.End,
                onDismissRequest = { expanded = false },
            ) {
                ListPopupColumn {
                    items.forEachIndexed { index, text ->
                        DropdownImpl(
                            text = text,
                            optionSize = items.size,
                            isSelected = index == selectedIndex,
                            index = index,
                            onSelectedIndexChange = { i ->
                                expanded = false
                                onSelectedIndexChange(i)
                            },
                        )
                    }
                }
            }
        }
    }
}

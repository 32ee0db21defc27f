/*
 * Builds settings rows in the Material 3 segmented list style. SettingsSegmentedColumn lays out a
 * group of row lambdas and gives each one its segment shape through LocalSettingsListItemShapes,
 * based on its index in the group. Each row type reads that value through
 * SettingsSegmentedListItem, or through SettingsSegmentedPanelSlot for free-form content; outside
 * a column they fall back to a single-segment shape. The switch and dropdown rows add tap handling
 * with haptic feedback on top of the base row. Checked and selected values stay with the caller,
 * and only the dropdown's open flag is kept here.
 */
package com.selbevex.bavoice.ui.settings

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shapes provided to each item by SettingsSegmentedColumn; null outside of a column.
val LocalSettingsListItemShapes = compositionLocalOf<ListItemShapes?> { null }

/**
 * Starts from the library's segmented colors and replaces the container color and the supporting
 * text color. The disabled container gets the same elevated surface, so disabled rows keep the
 * group's background. Every row type here uses this as its default.
 */
@Composable
private fun defaultSegmentedColors(): ListItemColors {
    val base = ListItemDefaults.segmentedColors()
    return base.copy(
        containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
        supportingContentColor = MaterialTheme.colorScheme.outline,
        disabledContainerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp),
    )
}

/**
 * For a lone item (count 1) this swaps in the theme's large shape, so it reads as one rounded
 * card. For example, index 0 of 1 gets MaterialTheme.shapes.large, while index 0 of 3 keeps the
 * library's top-segment shape.
 */
@Composable
private fun defaultSingleSegmentedShape(index: Int, count: Int): ListItemShapes {
    val shapes = ListItemDefaults.segmentedShapes(index, count)
    return if (count == 1) {
        shapes.copy(
            shape = MaterialTheme.shapes.large,
        )
    } else {
        shapes
    }
}

/**
 * Stacks the item lambdas with 2dp gaps under an optional primary-colored title. Only items that
 * read LocalSettingsListItemShapes take on their position in the group.
 */
@Composable
fun SettingsSegmentedColumn(
    modifier: Modifier = Modifier,
    title: String = "",
    visibleLen: Int = 0,
    items: List<@Composable () -> Unit>,
) {
    // An empty list draws nothing, not even the title.
    if (items.isEmpty()) return
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (title.isNotEmpty()) {
            Text(
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 8.dp,
                ),
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // With three items and visibleLen 0, the shapes are computed for indices 0, 1 and 2
            // out of 3. With visibleLen 2, the same indices are computed out of 2. A visibleLen of
            // 1 gives every item the large single shape.
            items.forEachIndexed { index, item ->
                // A positive visibleLen overrides the item count used to shape the segments.
                CompositionLocalProvider(
                    LocalSettingsListItemShapes provides
                        defaultSingleSegmentedShape(index, if (visibleLen > 0) visibleLen else items.size),
                ) {
                    item()
                }
            }
        }
    }
}

/**
 * This is the base row that the switch and dropdown rows build on. The shape comes from the
 * enclosing column, or from a one-item segmented shape when the row is used outside one. Content
 * is always centered vertically.
 */
@Composable
fun SettingsSegmentedListItem(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    colors: ListItemColors = defaultSegmentedColors(),
    interactionSource: MutableInteractionSource? = null,
    headlineContent: @Composable () -> Unit,
    overlineContent: (@Composable () -> Unit)? = null,
    supportingContent: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // A null onClick is passed on as an empty lambda, so the library item always receives a click
    // handler. headlineContent becomes the main content.
    SegmentedListItem(
        modifier = modifier,
        onClick = onClick ?: {},
        onLongClick = onLongClick,
        shapes = LocalSettingsListItemShapes.current ?: ListItemDefaults.segmentedShapes(0, 1),
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource,
        verticalAlignment = Alignment.CenterVertically,
        content = headlineContent,
        overlineContent = overlineContent,
        supportingContent = supportingContent,
        leadingContent = leadingContent,
        trailingContent = trailingContent,
    )
}

/**
 * Flips the caller's boolean when any part of the row is tapped.
 */
@Composable
fun SettingsSegmentedSwitchItem(
    icon: ImageVector? = null,
    title: String,
    summary: String? = null,
    colors: ListItemColors = defaultSegmentedColors(),
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    val hapticFeedback = LocalHapticFeedback.current
    // The row and the switch share one interaction source, so a press on the row is also seen by
    // the switch.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on checked so the lambda always negates the current value. A lambda kept from an
    // earlier composition would send the same value again.
    val onClick = remember(hapticFeedback, onCheckedChange, checked) {
        {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
            // Nothing here holds the checked state, so the switch only moves after the caller
            // updates checked.
            onCheckedChange(!checked)
        }
    }
    // The switch gets a null onCheckedChange, which leaves the tap to the row alone, so each tap
    // calls onCheckedChange only once.
    SettingsSegmentedListItem(
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource,
        headlineContent = { Text(title) },
        supportingContent = summary?.let { text -> { Text(text) } },
        leadingContent = icon?.let { iconVector ->
            { Icon(iconVector, contentDescription = title) }
        },
        trailingContent = {
            SettingsExpressiveSwitch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                interactionSource = interactionSource,
            )
        },
    )
}

/**
 * Shows the selected option at the row's end and opens a menu of options on tap. Only the menu's
 * open flag is remembered here.
 */
@Composable
fun SettingsSegmentedDropdownItem(
    icon: ImageVector? = null,
    title: String,
    summary: String? = null,
    items: List<String>,
    colors: ListItemColors = defaultSegmentedColors(),
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    selectedIndex: Int,
    onItemSelected: (Int) -> Unit,
) {
    val hapticFeedback = LocalHapticFeedback.current
    val expanded = remember { mutableStateOf(false) }
    // Clamps the caller's index into range. With 3 items, -2 becomes 0 and 7 becomes 2. An empty
    // list gives -1, which the text and highlight below treat as no selection.
    val safeSelectedIndex = if (items.isEmpty()) -1 else selectedIndex.coerceIn(0, items.lastIndex)

    SettingsSegmentedListItem(
        onClick = if (enabled) remember(onClick, hapticFeedback) {
            {
                // The caller's onClick runs first, then the haptic tick, then the menu opens. A
                // disabled row passes null, which the base row turns into an empty handler, so it
                // neither vibrates nor opens.
                onClick?.invoke()
                hapticFeedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
                expanded.value = true
            }
        } else null,
        enabled = enabled,
        colors = colors,
        headlineContent = { Text(title) },
        supportingContent = summary?.let { text -> { Text(text) } },
        leadingContent = icon?.let { iconVector ->
            { Icon(iconVector, contentDescription = title) }
        },
        trailingContent = {
            Box(
                modifier = Modifier.wrapContentSize(Alignment.TopStart),
            ) {
                // Shows the selected option right-aligned in the primary color, or blank when
                // there are no items. It turns onSurfaceVariant while disabled.
                Text(
                    text = if (items.isEmpty() || safeSelectedIndex < 0) "" else items[safeSelectedIndex],
                    modifier = Modifier.fillMaxWidth(0.3f),
                    color = if (enabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    textAlign = TextAlign.End,
                )

                // The menu is placed inside the same box as the value text, which anchors it to
                // that corner of the row. Dismissing it only clears the open flag.
                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    items.forEachIndexed { index, item ->
                        val onItemClick = remember(items, index, hapticFeedback, onItemSelected) {
                            {
                                // Selection and haptics happen only when the index is valid for
                                // the current list, but the menu closes in every case.
                                if (index in items.indices) {
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                    onItemSelected(index)
                                }
                                expanded.value = false
                            }
                        }
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = item,
                                    color = if (index == safeSelectedIndex) {
                                        // The clamped selection is drawn in primary, and every
                                        // other option in onSurface.
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                )
                            },
                            onClick = onItemClick,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Wraps arbitrary content in a full-width surface with the same shape and container color as a
 * row. This lets custom panels sit inside a column's segments.
 */
@Composable
fun SettingsSegmentedPanelSlot(
    colors: ListItemColors = defaultSegmentedColors(),
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = LocalSettingsListItemShapes.current?.shape ?: ListItemDefaults.segmentedShapes(0, 1).shape,
        color = colors.containerColor,
        content = content,
    )
}

/** Material 3 switch with a check icon in the thumb while on; a null onCheckedChange leaves the tap to the row. */
@Composable
fun SettingsExpressiveSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        interactionSource = interactionSource,
        thumbContent = if (checked) {
            { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(SwitchDefaults.IconSize)) }
        } else {
            null
        },
    )
}

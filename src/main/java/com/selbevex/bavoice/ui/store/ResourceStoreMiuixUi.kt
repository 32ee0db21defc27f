/*
 * Supplies resource-store UI pieces that switch between the Miuix look and the Standard Material 3
 * look based on the AppUiStyle passed in. Small composable getters pick padding, card shape and
 * colors, either from the Miuix theme and tokens or from HomeUiTokens and the home palette.
 * ResourceStoreSurfaceCard wraps content in the matching card. ResourceStoreOverflowMenu draws one
 * bordered "more" trigger for both styles and opens either an overlay list popup or a Material
 * dropdown. It keeps no open/closed state itself: the caller owns menuExpanded and receives every
 * change through onMenuExpandedChange.
 */
package com.selbevex.bavoice.ui.store

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import com.selbevex.bavoice.ui.theme.isUiInDarkTheme
import com.selbevex.bavoice.ui.theme.miuixBinaryIconTint
import top.yukonga.miuix.kmp.basic.Card as MiuixCard
import top.yukonga.miuix.kmp.basic.DropdownImpl
import top.yukonga.miuix.kmp.basic.ListPopupColumn
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.overlay.OverlayListPopup
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Used for both the trigger's clip and its border, so the click ripple and the outline follow the
 * same 10 dp corners.
 */
private val OverflowMenuShape = RoundedCornerShape(10.dp)

/** 列表区水平内边距 */
@Composable
internal fun resourceStoreContentPadH(uiStyle: AppUiStyle): Dp =
    when (uiStyle) {
        // Only Miuix has its own padding token; every other style falls through to else and uses
        // the home screen's horizontal padding.
        AppUiStyle.Miuix -> ResourceStoreMiuixTokens.contentPadH
        else -> HomeUiTokens.padH
    }

/**
 * Returns a Shape: the Miuix token shape, or a rounded shape built from HomeUiTokens.cardRadius so
 * Standard cards match the home screen cards.
 */
@Composable
internal fun resourceStoreListCardShape(uiStyle: AppUiStyle) =
    when (uiStyle) {
        AppUiStyle.Miuix -> ResourceStoreMiuixTokens.cardShape
        else -> RoundedCornerShape(HomeUiTokens.cardRadius)
    }

/**
 * This getter and the color getters below read the current composition's theme (MiuixTheme or
 * LocalHomePalette), so they must be called from composable code and follow that theme when it
 * changes.
 */
@Composable
internal fun resourceStoreListTitleColor(uiStyle: AppUiStyle): Color =
    when (uiStyle) {
        AppUiStyle.Miuix -> MiuixTheme.colorScheme.onSurface
        AppUiStyle.Standard -> LocalHomePalette.current.collegeTitle
    }

@Composable
internal fun resourceStoreAccentBarColor(uiStyle: AppUiStyle): Color =
    when (uiStyle) {
        AppUiStyle.Miuix -> MiuixTheme.colorScheme.primary
        AppUiStyle.Standard -> LocalHomePalette.current.accentBar
    }

@Composable
internal fun resourceStoreListCardContainerColor(uiStyle: AppUiStyle): Color =
    when (uiStyle) {
        AppUiStyle.Miuix -> MiuixTheme.colorScheme.surfaceContainer
        AppUiStyle.Standard -> LocalHomePalette.current.collegeCardTint
    }

@Composable
internal fun resourceStoreInsetCardContainerColor(uiStyle: AppUiStyle): Color {
    return when (uiStyle) {
        AppUiStyle.Miuix -> MiuixTheme.colorScheme.surfaceContainerHigh
        // The Standard inset color is surfaceVariant at 35% alpha, so whatever lies behind the
        // card shows through lightly.
        AppUiStyle.Standard -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)
    }
}

/** 分组/状态区卡片容器；Miuix 深色模式下加描边。 */
@Composable
internal fun ResourceStoreSurfaceCard(
    uiStyle: AppUiStyle,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    when (uiStyle) {
        AppUiStyle.Miuix -> {
            // Dark mode here follows the system setting via isSystemInDarkTheme, whereas the
            // overflow menu below asks the Material color scheme through isUiInDarkTheme.
            val darkUi = isSystemInDarkTheme()
            MiuixCard(
                modifier = modifier
                    .fillMaxWidth()
                    .then(
                        if (darkUi) {
                            // In dark mode this adds a 1 dp outline at 30% alpha, drawn with the
                            // same token shape as the card. The caller's modifier comes first,
                            // then fillMaxWidth, then this border.
                            Modifier.border(
                                1.dp,
                                MaterialTheme.colorScheme.outline.copy(alpha = .30f),
                                ResourceStoreMiuixTokens.cardShape,
                            )
                        } else {
                            // In light mode an empty Modifier is chained, so then() adds nothing.
                            Modifier
                        },
                    ),
            ) {
                content()
            }
        }

        AppUiStyle.Standard -> {
            // The Standard card uses fixed 12 dp corners rather than resourceStoreListCardShape,
            // and its container is the inset color.
            Card(
                modifier = modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = resourceStoreInsetCardContainerColor(uiStyle),
                ),
            ) {
                content()
            }
        }
    }
}

/**
 * Clipping before clickable keeps the ripple inside the rounded shape. Padding comes after
 * clickable, so the whole padded area responds to taps.
 */
@Composable
private fun ResourceStoreOverflowMenuTrigger(
    onClick: () -> Unit,
    iconTint: Color,
    menuCd: String,
    moreLabel: String,
    borderColor: Color,
) {
    Row(
        modifier = Modifier
            .clip(OverflowMenuShape)
            .border(1.dp, borderColor, OverflowMenuShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = moreLabel,
            color = iconTint,
            style = MaterialTheme.typography.labelLarge,
        )
        // The visible text shows moreLabel, while menuCd is given to accessibility services as the
        // icon's description.
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = menuCd,
            tint = iconTint,
        )
    }
}

/** 三点菜单：Miuix 用 [OverlayListPopup]，Standard 用 [DropdownMenu]。 */
@Composable
fun ResourceStoreOverflowMenu(
    uiStyle: AppUiStyle,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onMenuCreate: () -> Unit,
    onMenuUpload: () -> Unit,
    onMenuTasks: () -> Unit,
) {
    // All labels are resolved once here and shared by both style branches.
    val menuCd = stringResource(R.string.resource_store_overflow_menu)
    val moreLabel = stringResource(R.string.resource_store_overflow_more_label)
    val labelCreate = stringResource(R.string.resource_store_menu_create)
    val labelUpload = stringResource(R.string.resource_store_menu_upload)
    val labelTasks = stringResource(R.string.resource_store_menu_tasks)
    when (uiStyle) {
        AppUiStyle.Miuix -> {
            val isDark = MaterialTheme.colorScheme.isUiInDarkTheme()
            // The Miuix trigger takes its tint from miuixBinaryIconTint, chosen by the color
            // scheme's dark flag.
            val iconTint = miuixBinaryIconTint(isDark)
            // Both branches use the same outline color at 55% alpha for the trigger border.
            val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
            // The order of this list sets the indices handled in the when below: 0 is create, 1 is
            // upload and 2 is tasks. Reordering the list without changing the when would run the
            // wrong action.
            val items =
                listOf(
                    labelCreate,
                    labelUpload,
                    labelTasks,
                )
            // The Box anchors the popup to the trigger. Tapping the trigger only reports true; the
            // menu opens once the caller passes menuExpanded back in.
            Box(contentAlignment = Alignment.TopStart) {
                ResourceStoreOverflowMenuTrigger(
                    onClick = { onMenuExpandedChange(true) },
                    iconTint = iconTint,
                    menuCd = menuCd,
                    moreLabel = moreLabel,
                    borderColor = borderColor,
                )
                // show is bound to menuExpanded. A dismiss request reports false, and the popup
                // closes only after the caller updates the state it passes in.
                OverlayListPopup(
                    show = menuExpanded,
                    alignment = PopupPositionProvider.Align.End,
                    onDismissRequest = { onMenuExpandedChange(false) },
                ) {
                    ListPopupColumn {
                        // Each label becomes one row. The row gets the total count and its own
                        // index, and isSelected is always false, so no row is marked as chosen.
                        items.forEachIndexed { index, text ->
                            DropdownImpl(
                                text = text,
                                optionSize = items.size,
                                isSelected = false,
                                index = index,
                                onSelectedIndexChange = { i ->
                                    onMenuExpandedChange(false)
                                    when (i) {
                                        // Tapping Upload gives i = 1: the menu is reported closed,
                                        // then onMenuUpload runs. Any index outside 0..2 runs
                                        // nothing.
                                        0 -> onMenuCreate()
                                        1 -> onMenuUpload()
                                        2 -> onMenuTasks()
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        AppUiStyle.Standard -> {
            val borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
            Box(contentAlignment = Alignment.TopStart) {
                ResourceStoreOverflowMenuTrigger(
                    onClick = { onMenuExpandedChange(true) },
                    iconTint = MaterialTheme.colorScheme.onSurface,
                    menuCd = menuCd,
                    moreLabel = moreLabel,
                    borderColor = borderColor,
                )
                // The offset moves the dropdown 4 dp toward the start and 4 dp down from its
                // default position at the anchor.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { onMenuExpandedChange(false) },
                    offset = DpOffset(x = (-4).dp, y = 4.dp),
                ) {
                    // Each item reports the menu closed before running its action, the same order
                    // the Miuix branch uses.
                    DropdownMenuItem(
                        text = { Text(labelCreate) },
                        onClick = {
                            onMenuExpandedChange(false)
                            onMenuCreate()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(labelUpload) },
                        onClick = {
                            onMenuExpandedChange(false)
                            onMenuUpload()
                        },
                    )
                    // The tasks entry mirrors index 2 of the Miuix list, so both styles offer the
                    // same three actions in the same order.
                    DropdownMenuItem(
                        text = { Text(labelTasks) },
                        onClick = {
                            onMenuExpandedChange(false)
                            onMenuTasks()
                        },
                    )
                }
            }
        }
    }
}

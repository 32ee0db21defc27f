package com.selbevex.bavoice.ui.components.liquid

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.vibrancy
import com.selbevex.bavoice.ui.utils.InteractiveHighlight

/** The tab the floating bar shows as selected: the pager's page, or the tab under a dragging finger. */
val localLiquidBottomBarVisualTabIndex = compositionLocalOf { 0 }

/**
 * Floating capsule tab bar drawn over [backdrop]; with [glassBlurEnabled] the content behind it is
 * blurred. Dragging across it moves the selection and selects the tab where the finger lifts.
 */
@Composable
fun LiquidBottomTabs(
    selectedTabIndex: () -> Int,
    onTabSelected: (Int) -> Unit,
    backdrop: Backdrop,
    tabsCount: Int,
    glassBlurEnabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val highlight = remember(scope) { InteractiveHighlight(scope) }
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    var dragTabIndex by remember { mutableStateOf<Int?>(null) }
    val visualTabIndex = dragTabIndex ?: selectedTabIndex()
    val indicatorPosition by animateFloatAsState(
        targetValue = visualTabIndex.toFloat(),
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 600f),
        label = "liquid_tab_indicator",
    )
    BoxWithConstraints(
        modifier
            .drawBackdrop(
                backdrop = backdrop,
                shape = { RoundedCornerShape(50) },
                effects = {
                    if (glassBlurEnabled) {
                        vibrancy()
                        blur(8.dp.toPx())
                    }
                },
                onDrawSurface = {
                    drawRect(colorScheme.surface.copy(alpha = if (glassBlurEnabled) 0.5f else 0.92f))
                },
            )
            .then(highlight.modifier)
            .then(highlight.gestureModifier)
            .pointerInput(tabsCount) {
                fun tabAt(x: Float) = (x / size.width * tabsCount).toInt().coerceIn(0, tabsCount - 1)
                detectHorizontalDragGestures(
                    onDragStart = { dragTabIndex = tabAt(it.x) },
                    onDragEnd = {
                        dragTabIndex?.let(currentOnTabSelected)
                        dragTabIndex = null
                    },
                    onDragCancel = { dragTabIndex = null },
                ) { change, _ -> dragTabIndex = tabAt(change.position.x) }
            },
    ) {
        val tabWidth = maxWidth / tabsCount
        Box(
            Modifier
                .offset { IntOffset((tabWidth * indicatorPosition).roundToPx(), 0) }
                .width(tabWidth)
                .fillMaxHeight()
                .padding(4.dp)
                .clip(RoundedCornerShape(50))
                .background(colorScheme.primary.copy(alpha = 0.14f)),
        )
        CompositionLocalProvider(localLiquidBottomBarVisualTabIndex provides visualTabIndex) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, content = content)
        }
    }
}

/** One tab of [LiquidBottomTabs]; the tabs share the bar's width equally. */
@Composable
fun RowScope.LiquidBottomTab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(interactionSource = null, indication = null, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/*
 * Builds the shared top app bar pieces: a one-line bold title, two Material3 TopAppBar wrappers,
 * and a round translucent back button. Both wrappers use an 80dp expanded height and plain surface
 * colours. AppMainTabTopBar puts AppTopBarTitle in its title slot behind a caller-given start
 * inset, while AppLiquidTopBar leaves the title and navigation content to the caller. The back
 * button ties a press-driven scale animation, a blurred backdrop and an InteractiveHighlight to
 * one interaction source and one coroutine scope.
 */
package com.selbevex.bavoice.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbevex.bavoice.ui.theme.isUiInDarkTheme
import com.selbevex.bavoice.ui.utils.InteractiveHighlight
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun AppTopBarTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Long titles end in an ellipsis instead of wrapping, so the bar height stays fixed. Only the
    // font size is overridden, and titleMedium keeps the rest of the typography.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
fun AppMainTabTopBar(
    title: String,
    contentStartPadding: Dp,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The navigation slot is empty, so the title starts at the bar's leading edge plus
    // contentStartPadding. Both container colours are surface, so the bar keeps the same colour
    // when content scrolls under it.
    TopAppBar(
        title = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = contentStartPadding),
                contentAlignment = Alignment.CenterStart,
            ) {
                AppTopBarTitle(title)
            }
        },
        navigationIcon = {},
        actions = actions,
        expandedHeight = 80.dp,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

@Composable
fun AppLiquidTopBar(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Same height and non-shifting colours as AppMainTabTopBar, but the caller owns the title and
    // navigation content.
    TopAppBar(
        title = title,
        navigationIcon = navigationIcon,
        actions = actions,
        expandedHeight = 80.dp,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}

@Composable
fun AppTopBarBackButton(
    onClick: () -> Unit,
    contentDescription: String,
) {
    val colorScheme = MaterialTheme.colorScheme
    // At 0.42 alpha the surface fill lets the blurred backdrop show through.
    val containerColor = colorScheme.surface.copy(alpha = 0.42f)
    // In dark theme the second layer is onSurface at 12% alpha. Otherwise it is white at 18%
    // alpha, which lightens the fill. It is drawn over the whole rect after containerColor.
    val strokeColor = if (colorScheme.isUiInDarkTheme()) {
        colorScheme.onSurface.copy(alpha = 0.12f)
    } else {
        Color.White.copy(alpha = 0.18f)
    }
    // The same source is passed to clickable below, so isPressed follows that click's press state.
    // Since indication is null, this scale and the highlight are the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Shrinks the button slightly while it is pressed
    val backScale by animateFloatAsState(
        targetValue = if (isPressed) 0.93f else 1f,
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 500f,
        ),
        label = "top_bar_back_scale",
    )
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scope, so the highlight is only rebuilt if the scope changes. Both its modifier
    // and its gestureModifier are chained after clickable on the Surface.
    val interactiveHighlight = remember(coroutineScope) {
        InteractiveHighlight(coroutineScope)
    }
    // drawBackdrop blurs this source with a radius of 8dp, converted to pixels at draw time, and
    // clips it to the 50-percent-corner pill shape.
    val backdropSource = rememberLayerBackdrop()
    Box(
        modifier = Modifier.padding(start = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier
                .size(44.dp)
                    .graphicsLayer {
                        // graphicsLayer scaling changes only drawing, not layout, so the 44dp slot
                        // never shrinks. At 0.93 the button draws about 40.9dp across. Because it
                        // comes before drawBackdrop, the blurred layer scales with it.
                        scaleX = backScale
                        scaleY = backScale
                    }
                    .drawBackdrop(
                        backdrop = backdropSource,
                        shape = { RoundedCornerShape(50) },
                        effects = { blur(8f.dp.toPx()) },
                        onDrawSurface = {
                            drawRect(containerColor)
                            drawRect(strokeColor)
                        },
                    )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .then(interactiveHighlight.modifier)
                .then(interactiveHighlight.gestureModifier),
            shape = RoundedCornerShape(50),
            color = Color.Transparent,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // The Row matches the Surface's 44dp size, so the icon sits centred in the circle.
            Row(
                modifier = Modifier.size(44.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = contentDescription,
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/*
 * Draws a white radial glow centred on the press point, its strength driven by one Animatable that
 * springs between 0 and 1. The gesture modifier records the down position and launches the
 * animations in the given scope. The draw modifier reads that progress and position when it draws.
 * Both modifiers share this state, so the glow follows presses only where both are applied.
 */
package com.selbevex.bavoice.ui.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A soft light that fades in where a finger presses and fades out on release. [gestureModifier]
 * watches the presses without consuming them; [modifier] draws the light over the content.
 */
class InteractiveHighlight(private val animationScope: CoroutineScope) {
    private val pressProgress = Animatable(0f)
    private var pressPosition by mutableStateOf(Offset.Zero)

    val modifier: Modifier = Modifier.drawWithContent {
        drawContent()
        val progress = pressProgress.value
        // At progress 0 nothing is drawn.
        if (progress > 0f) {
            // Alpha scales with progress: halfway through, the centre is 0.125 white. The radius
            // equals the element's longer side.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.25f * progress), Color.Transparent),
                    center = pressPosition,
                    radius = size.maxDimension,
                ),
            )
        }
    }

    val gestureModifier: Modifier = Modifier.pointerInput(this) {
        awaitEachGesture {
            // requireUnconsumed = false lets the glow start even when another handler has already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            pressPosition = down.position
            animationScope.launch { pressProgress.animateTo(1f, spring()) }
            // Returns on both release and cancellation, so the glow fades in either case.
            waitForUpOrCancellation()
            animationScope.launch { pressProgress.animateTo(0f, spring()) }
        }
    }
}

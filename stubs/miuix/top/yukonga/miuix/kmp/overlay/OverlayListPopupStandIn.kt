// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. A list popup below its anchor, aligned to its start or end edge.
package top.yukonga.miuix.kmp.overlay

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Shows [content] while [show] is true; a tap outside or back calls [onDismissRequest]. */
@Composable
fun OverlayListPopup(
    show: Boolean,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.Start,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (!show) return
    val position = object : androidx.compose.ui.window.PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            val atEnd = (alignment == PopupPositionProvider.Align.End) == (layoutDirection == LayoutDirection.Ltr)
            val x = if (atEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
            val below = anchorBounds.bottom
            val y = if (below + popupContentSize.height <= windowSize.height) below else anchorBounds.top - popupContentSize.height
            return IntOffset(
                x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
                y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
            )
        }
    }
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MiuixTheme.colorScheme.surfaceContainer,
            shadowElevation = 8.dp,
        ) { content() }
    }
}

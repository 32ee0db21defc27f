// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. Basic components drawn with Compose foundation and material3.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.LocalContentColor
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Popup placement against its anchor. */
object PopupPositionProvider {
    enum class Align { Start, End }
}

/** A rounded card surface holding its content. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(MiuixTheme.colorScheme.surfaceContainer),
        content = content,
    )
}

/** A page frame: the material3 Scaffold in Miuix colours, with the popup host over it. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = ScaffoldSlots.Empty,
    bottomBar: @Composable () -> Unit = ScaffoldSlots.Empty,
    snackbarHost: @Composable () -> Unit = ScaffoldSlots.Empty,
    popupHost: @Composable () -> Unit = ScaffoldSlots.PopupHost,
    containerColor: Color = MiuixTheme.colorScheme.background,
    content: @Composable (PaddingValues) -> Unit,
) {
    androidx.compose.material3.Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        containerColor = containerColor,
        content = content,
    )
    popupHost()
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
}

/** The column of a list popup: scrolls when its options outgrow the window. */
@Composable
fun ListPopupColumn(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 180.dp).verticalScroll(rememberScrollState()),
    ) { content() }
}

/** One option of a dropdown list; the first and last rows get extra room at the list's edges. */
@Composable
fun DropdownImpl(
    text: String,
    optionSize: Int,
    isSelected: Boolean,
    index: Int,
    onSelectedIndexChange: (Int) -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    val color = if (isSelected) colors.primary else colors.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) colors.tertiaryContainer else Color.Transparent)
            .clickable { onSelectedIndexChange(index) }
            .padding(
                start = 20.dp,
                end = 20.dp,
                top = if (index == 0) 20.dp else 12.dp,
                bottom = if (index == optionSize - 1) 20.dp else 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Text(
            text = text,
            style = MiuixTheme.textStyles.main,
            color = color,
            modifier = Modifier.weight(1f),
        )
        if (isSelected) Icon(Icons.Filled.Check, contentDescription = null, tint = color)
    }
}

typealias SnackbarData = androidx.compose.material3.SnackbarData

@Composable
fun Snackbar(data: SnackbarData) {
    androidx.compose.material3.Snackbar(
        snackbarData = data,
        shape = RoundedCornerShape(16.dp),
        containerColor = MiuixTheme.colorScheme.surfaceContainerHigh,
        contentColor = MiuixTheme.colorScheme.onSurface,
        actionColor = MiuixTheme.colorScheme.primary,
    )
}

object SearchBarDefaults {
    val LeadingIconStartPadding = 12.dp
    val LeadingIconEndPadding = 8.dp
}

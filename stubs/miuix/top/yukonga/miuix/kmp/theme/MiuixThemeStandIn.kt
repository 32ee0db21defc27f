// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. The theme: the controller turns mode and key colour into Colors.
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamicColorScheme
import com.materialkolor.dynamiccolor.ColorSpec

enum class ColorSchemeMode { System, Light, Dark }

enum class ThemePaletteStyle { TonalSpot, Neutral, Vibrant, Expressive, Rainbow, FruitSalad, Monochrome, Fidelity, Content }

enum class ThemeColorSpec { Spec2021, Spec2025 }

/** The colour roles the project reads. */
data class Colors(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val onBackgroundVariant: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceContainerVariant: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    val onSurfaceContainerHigh: Color,
    val surfaceContainerHighest: Color,
    val outline: Color,
    val dividerLine: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
)

class TextStyles(val main: TextStyle, val subtitle: TextStyle)

/**
 * Resolves light/dark ([ColorSchemeMode.System] follows [isDark]) and, with a [keyColor], builds the
 * scheme from that seed in [paletteStyle]/[colorSpec]; without one the fixed Miuix blue scheme serves.
 */
class ThemeController(
    val colorSchemeMode: ColorSchemeMode = ColorSchemeMode.System,
    val keyColor: Color? = null,
    val colorSpec: ThemeColorSpec = ThemeColorSpec.Spec2021,
    val paletteStyle: ThemePaletteStyle = ThemePaletteStyle.TonalSpot,
    val isDark: Boolean = false,
) {
    val dark: Boolean
        get() = when (colorSchemeMode) {
            ColorSchemeMode.Light -> false
            ColorSchemeMode.Dark -> true
            ColorSchemeMode.System -> isDark
        }

    fun colors(): Colors {
        val seed = keyColor ?: return if (dark) DarkColors else LightColors
        val scheme = dynamicColorScheme(
            seedColor = seed,
            isDark = dark,
            style = PaletteStyle.valueOf(paletteStyle.name),
            specVersion = if (colorSpec == ThemeColorSpec.Spec2025) ColorSpec.SpecVersion.SPEC_2025 else ColorSpec.SpecVersion.SPEC_2021,
        )
        return scheme.toColors()
    }
}

private fun ColorScheme.toColors() = Colors(
    primary = primary, onPrimary = onPrimary,
    primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
    secondary = secondary, onSecondary = onSecondary,
    secondaryContainer = secondaryContainer, onSecondaryContainer = onSecondaryContainer,
    tertiaryContainer = tertiaryContainer, onTertiaryContainer = onTertiaryContainer,
    background = surfaceContainerLow, onBackground = onSurface, onBackgroundVariant = onSurfaceVariant,
    surface = surface, onSurface = onSurface,
    surfaceVariant = surfaceVariant, onSurfaceContainerVariant = onSurfaceVariant,
    surfaceContainer = surfaceContainerLowest, surfaceContainerHigh = surfaceContainerHigh,
    onSurfaceContainerHigh = onSurfaceVariant, surfaceContainerHighest = surfaceContainerHighest,
    outline = outline, dividerLine = outlineVariant,
    error = error, onError = onError, errorContainer = errorContainer, onErrorContainer = onErrorContainer,
)

private val LightColors = Colors(
    primary = Color(0xFF3482FF), onPrimary = Color.White,
    primaryContainer = Color(0xFF3482FF), onPrimaryContainer = Color.White,
    secondary = Color(0xFFE6E6E6), onSecondary = Color(0xFF999999),
    secondaryContainer = Color(0xFFE6E6E6), onSecondaryContainer = Color(0xFF7F7F7F),
    tertiaryContainer = Color(0xFFE8F0FF), onTertiaryContainer = Color(0xFF3482FF),
    background = Color(0xFFF7F7F7), onBackground = Color.Black, onBackgroundVariant = Color(0xFF8C93B0),
    surface = Color(0xFFF7F7F7), onSurface = Color.Black,
    surfaceVariant = Color(0xFFF0F0F0), onSurfaceContainerVariant = Color(0xFF8C93B0),
    surfaceContainer = Color.White, surfaceContainerHigh = Color(0xFFE8E8E8),
    onSurfaceContainerHigh = Color(0xFFA5A5A5), surfaceContainerHighest = Color(0xFFE8E8E8),
    outline = Color(0xFFD9D9D9), dividerLine = Color(0xFFE0E0E0),
    error = Color(0xFFE94634), onError = Color.White, errorContainer = Color(0xFFFDE8E6), onErrorContainer = Color(0xFFE94634),
)

private val DarkColors = Colors(
    primary = Color(0xFF277AF7), onPrimary = Color.White,
    primaryContainer = Color(0xFF277AF7), onPrimaryContainer = Color.White,
    secondary = Color(0xFF434343), onSecondary = Color(0xFF808080),
    secondaryContainer = Color(0xFF434343), onSecondaryContainer = Color(0xFF8C8C8C),
    tertiaryContainer = Color(0xFF1B2A44), onTertiaryContainer = Color(0xFF277AF7),
    background = Color.Black, onBackground = Color(0xFFF2F2F2), onBackgroundVariant = Color(0xFF787E96),
    surface = Color.Black, onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Color(0xFF242424), onSurfaceContainerVariant = Color(0xFF787E96),
    surfaceContainer = Color(0xFF242424), surfaceContainerHigh = Color(0xFF2D2D2D),
    onSurfaceContainerHigh = Color(0xFF6C6C6C), surfaceContainerHighest = Color(0xFF2D2D2D),
    outline = Color(0xFF404040), dividerLine = Color(0xFF393939),
    error = Color(0xFFF72E19), onError = Color.White, errorContainer = Color(0xFF3C1612), onErrorContainer = Color(0xFFF72E19),
)

private val DefaultTextStyles = TextStyles(
    main = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    subtitle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal),
)

private val LocalColors = staticCompositionLocalOf { LightColors }

/** Content colour for Miuix icons and text. */
val LocalContentColor = staticCompositionLocalOf { Color.Black }

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = DefaultTextStyles
}

/** Provides the controller's colours. Corners are drawn plainly round, with or without [smoothRounding]. */
@Composable
fun MiuixTheme(
    controller: ThemeController,
    smoothRounding: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colors = remember(controller) { controller.colors() }
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalContentColor provides colors.onBackground,
        content = content,
    )
}

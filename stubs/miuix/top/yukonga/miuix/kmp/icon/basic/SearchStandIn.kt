// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls. The search glyph, taken from the Material icons.
package top.yukonga.miuix.kmp.icon.basic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Basic.Search: ImageVector
    get() = Icons.Filled.Search

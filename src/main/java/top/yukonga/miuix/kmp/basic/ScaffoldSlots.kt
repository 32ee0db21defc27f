package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.utils.MiuixPopupUtils

/**
 * The Scaffold's default slots. Each val is built once and shared by every use; the empty lambda renders nothing.
 */
internal object ScaffoldSlots {
    internal val Empty: @Composable () -> Unit = {}

    /**
     * The only non-empty entry here: it renders MiuixPopupUtils.MiuixPopupHost().
     */
    internal val PopupHost: @Composable () -> Unit = { MiuixPopupUtils.MiuixPopupHost() }
}

// A stand-in for the Miuix library (top.yukonga.miuix.kmp), which no registry here serves;
// written from the project's calls.
package top.yukonga.miuix.kmp.utils

import androidx.compose.runtime.Composable

object MiuixPopupUtils {
    /**
     * The Scaffold's popup slot. This stand-in's popups open in their own window, anchored to
     * their caller (see OverlayListPopup), so the host itself draws nothing.
     */
    @Composable
    fun MiuixPopupHost() {
    }
}

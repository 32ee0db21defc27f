package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.utils.MiuixPopupUtils

/**
 * Each val is built once and shared by every use; the empty lambdas render nothing.
 */
internal object `ComposableSingletons$ScaffoldKt` {
    internal val `lambda$850027511`: @Composable () -> Unit = {}

    internal val `lambda$911761639`: @Composable () -> Unit = {}

    internal val `lambda$1622818567`: @Composable () -> Unit = {}

    internal val `lambda$2108860378`: @Composable () -> Unit = {}

    internal val `lambda$135466248`: @Composable () -> Unit = {}

    /**
     * The only non-empty entry here: it renders MiuixPopupUtils.MiuixPopupHost().
     */
    internal val `lambda$1779875035`: @Composable () -> Unit = { MiuixPopupUtils.MiuixPopupHost() }
}

package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.qq.QqVoiceSettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the view model's setReplaceEnabled; the name and "(Z)V" signature must match
 * that method.
 */
internal class SetReplaceEnabledFunction(
    viewModel: QqVoiceSettingsViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    QqVoiceSettingsViewModel::class.java,
    "setReplaceEnabled",
    "setReplaceEnabled(Z)V",
    0
), kotlin.jvm.functions.Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        (receiver as QqVoiceSettingsViewModel).setReplaceEnabled(enabled)
    }
}

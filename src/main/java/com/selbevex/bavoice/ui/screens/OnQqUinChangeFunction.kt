package com.selbevex.bavoice.ui.screens

import com.selbevex.bavoice.ui.qq.QqVoiceSettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnQqUinChangeFunction(
    viewModel: QqVoiceSettingsViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    QqVoiceSettingsViewModel::class.java,
    "onQqUinChange",
    "onQqUinChange(Ljava/lang/String;)V",
    0
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * Forwards the text unchanged to the bound view model's onQqUinChange, with receiver cast to
     * QqVoiceSettingsViewModel.
     */
    override fun invoke(uin: String) {
        (receiver as QqVoiceSettingsViewModel).onQqUinChange(uin)
    }
}

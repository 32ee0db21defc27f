package com.selbevex.bavoice.ui.screens

/**
 * Private at top level, so only code in this file can use these three filter choices.
 */
private enum class AuditStatusFilter { All, SuccessOnly, FailOnly }

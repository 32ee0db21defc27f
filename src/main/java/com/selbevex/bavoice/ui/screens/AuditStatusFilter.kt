package com.selbevex.bavoice.ui.screens

/**
 * The three status filter choices of the audit log screen.
 */
internal enum class AuditStatusFilter { All, SuccessOnly, FailOnly }

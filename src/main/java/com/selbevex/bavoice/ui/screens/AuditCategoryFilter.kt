/*
 * Defines two filter modes, All and NetworkOnly, with no attached behavior.
 */
package com.selbevex.bavoice.ui.screens

internal enum class AuditCategoryFilter { All, NetworkOnly }

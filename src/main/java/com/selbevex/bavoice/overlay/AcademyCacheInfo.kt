package com.selbevex.bavoice.overlay

/**
 * File-private; logoUrl is nullable, so an academy may have no logo.
 */
private data class AcademyCacheInfo(val name: String, val logoUrl: String?)

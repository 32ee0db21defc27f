package com.selbevex.bavoice.ui.store

import android.net.Uri
import java.util.UUID

/**
 * One voice line of the pack form: its audio (picked document and its display name) and caption.
 * Each new row gets a fresh random key.
 */
data class AudioLineForm(
    val rowKey: String = UUID.randomUUID().toString(),
    val uri: Uri? = null,
    val audioDisplayName: String? = null,
    val caption: String = "",
)

/*
 * Recursively walks a document tree picked through the storage access framework and gathers each
 * file that looks like audio, by MIME type or by extension. It returns name and URI pairs sorted
 * by name without regard to case, or an empty list if the tree can't be opened.
 */
package com.selbevex.bavoice.util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

object AudioFolderScanner {

    private val AUDIO_EXT = setOf(
        "mp3",
        "wav",
        "m4a",
        "aac",
        "ogg",
        "flac",
        "opus",
        "3gp",
        "amr",
    )

    fun isAudioMime(mime: String?): Boolean {
        return mime != null && (
            mime.startsWith("audio/") ||
                mime.equals("application/ogg", ignoreCase = true)
            )
    }

    private fun isAudioFileName(name: String): Boolean {
        // A name without a dot gives an empty extension and is rejected, while "Song.MP3" yields
        // "mp3" and matches.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext in AUDIO_EXT
    }

    fun collectAudioEntries(context: Context, treeUri: Uri): List<Pair<String, Uri>> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val items = mutableListOf<Pair<String, Uri>>()
        walk(items, root)
        return items.sortedBy { it.first.lowercase(Locale.ROOT) }
    }

    private fun walk(result: MutableList<Pair<String, Uri>>, dir: DocumentFile) {
        for (child in dir.listFiles()) {
            if (child.isDirectory) {
                walk(result, child)
            } else if (child.isFile) {
                // Files whose name can't be read are skipped, even if their MIME type is audio.
                val name = child.name ?: continue
                val mime = child.type
                if (isAudioMime(mime) || isAudioFileName(name)) {
                    result.add(name to child.uri)
                }
            }
        }
    }
}

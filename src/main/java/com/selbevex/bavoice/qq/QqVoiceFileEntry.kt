/*
 * Snapshot of one file-system entry: path, directory flag, size, modification time in milliseconds
 * and read, write and execute flags.
 */
package com.selbevex.bavoice.qq

data class QqVoiceFileEntry(
    val name: String,
    val absolutePath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val canRead: Boolean,
    val canWrite: Boolean,
    val canExecute: Boolean,
)

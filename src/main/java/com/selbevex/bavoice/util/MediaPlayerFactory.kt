/*
 * Creates a MediaPlayer tied to the "voicePlayback" attribution context on Android 12 and later,
 * and falls back to a plain player on older versions or on failure.
 */
package com.selbevex.bavoice.util

import android.app.Application
import android.media.MediaPlayer
import android.os.Build

object MediaPlayerFactory {

    @Suppress("DEPRECATION")
    fun createForVoicePlayback(app: Application): MediaPlayer =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                MediaPlayer(app.createAttributionContext("voicePlayback"))
            }.getOrElse { MediaPlayer() }
        } else {
            MediaPlayer()
        }
}

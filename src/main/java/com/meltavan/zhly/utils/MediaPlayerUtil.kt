/*
 * Plays an asset sound with a new MediaPlayer per call, which is released when playback completes.
 */
package com.meltavan.zhly.utils

import android.content.Context
import android.media.MediaPlayer

object MediaPlayerUtil {
    /** Plays a sound from the assets. */
    fun playAudio(context: Context, asset: String) {
        val file = context.assets.openFd(asset)
        val player = MediaPlayer()
        player.setDataSource(file.fileDescriptor, file.startOffset, file.length)
        file.close()
        player.setOnCompletionListener { it.release() }
        // prepare() blocks the calling thread until the player is ready.
        player.prepare()
        player.start()
    }
}

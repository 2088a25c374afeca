package com.synedor.common.player

import com.synedor.common.cache.JsonObjectWrapper
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Feeds libVLC's events back into the [VlcPlayer] and its eventListener.
 */
class PlayerEventListener(private val player: VlcPlayer) : MediaPlayerEventAdapter() {
    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) = player.setPosition(newTime)

    override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) = player.setDuration(newLength)

    override fun playing(mediaPlayer: MediaPlayer) {
        // libVLC must not be called back from its own event thread
        mediaPlayer.submit {
            player.refreshTracks()
            player.showDebugInfo()
            sendState("play")
        }
    }

    override fun error(mediaPlayer: MediaPlayer) = sendState("error")

    private fun sendState(value: String) {
        val feedback = JsonObjectWrapper()
        feedback["type"] = "state"
        feedback["value"] = value
        player.eventListener(feedback)
    }
}

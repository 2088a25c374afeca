package com.synedor.common.player

import com.synedor.common.cache.JsonObjectWrapper
import io.ktor.http.Url

/**
 * Starts the player's proxy, waits for its address and plays the content URL through it.
 */
suspend fun startSession(player: VlcPlayer, command: JsonObjectWrapper, content: JsonObjectWrapper, uri: Url) {
    val source = player.currentSource ?: return
    val proxyUrl = try { source.start().await() } catch (x: IllegalStateException) { return } // stopped by a newer session
    player.mediaPlayer.media().play(proxyUrl + uri.encodedPathAndQuery)
}

/*
 * Paints the held vlcj player's video surface into this Swing panel whenever the panel is painted.
 */
package com.synedor.common.player

import java.awt.Graphics
import javax.swing.JPanel
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

/**
 * custom panel to play media on.
 */
class VideoPanel : JPanel() {

    private var player: CallbackMediaPlayerComponent? = null

    fun setPlayer(player: CallbackMediaPlayerComponent?) {
        this.player = player
    }

    override fun paint(g: Graphics) {
        player?.videoSurfaceComponent()?.run {
            // The surface is resized to the panel on every paint, so the video keeps filling the
            // panel after the panel is resized.
            setSize(this@VideoPanel.width, this@VideoPanel.height)
            paint(g)
        }
    }
}

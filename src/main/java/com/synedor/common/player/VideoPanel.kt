package com.synedor.common.player

import java.awt.Graphics
import java.awt.Graphics2D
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
        val g2 = g as Graphics2D
        player?.videoSurfaceComponent()?.run {
            setSize(this@VideoPanel.width, this@VideoPanel.height)
            paint(g2)
        }
    }
}

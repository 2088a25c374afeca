/*
 * Copies each frame from libVLC's native buffer into a new BufferedImage and publishes it through
 * one field for whichever thread draws it; the negotiated format fixes the buffer at the source
 * size, so display sizes its image from bufferFormat.
 */
package com.synedor.common.player

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Receives the decoded frames of VlcPlayer's CallbackVideoSurface as RV32 buffers
 * at the source size and keeps the latest one as [bitmap].
 */
class VideoFrameCallback : BufferFormatCallback, RenderCallback {
    /**
     * Each frame swaps the reference rather than editing the old image.
     */
    @Volatile
    var bitmap: BufferedImage? = null

    override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat =
        RV32BufferFormat(sourceWidth, sourceHeight)

    override fun allocatedBuffers(buffers: Array<ByteBuffer>) {}

    override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<ByteBuffer>, bufferFormat: BufferFormat) {
        val image = BufferedImage(bufferFormat.width, bufferFormat.height, BufferedImage.TYPE_INT_RGB)
        val pixels = (image.raster.dataBuffer as DataBufferInt).data
        // duplicate leaves the native buffer's position alone; little-endian reading packs each
        // four RV32 bytes into one int pixel.
        nativeBuffers[0].duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
        bitmap = image
    }
}

/*
 * Paints each video frame that vlcj hands to a Swing component and also turns that frame into a
 * Compose ImageBitmap kept in its own state. prepare sets bilinear interpolation before painting;
 * paint clears the component, stretches the frame over it, then rebuilds a Skia bitmap from the
 * frame's pixels.
 */
package com.synedor.common.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

import javax.swing.JComponent

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.player.component.callback.CallbackImagePainter

class SkiaImagePainter : CallbackImagePainter 
{
  // Compose snapshot state, so composables that read it recompose when paint stores a new frame.
  private val bitmapState = mutableStateOf<ImageBitmap?>(null)
  fun setBitmap(bitmap: ImageBitmap?) { bitmapState.value = bitmap }

  override fun prepare(g2: Graphics2D, component: JComponent) {
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
  }

  override fun paint(g2: Graphics2D, component: JComponent, image: BufferedImage?) {
      val width = component.width
      val height = component.height
      g2.color = component.background
      // Filling first clears the previous frame, so a null image leaves only the background
      // colour.
      g2.fillRect(0, 0, width, height)
      if (image == null) return
      // Stretched to the component's full size, without keeping the aspect ratio.
      g2.drawImage(image, 0, 0, width, height, null)
      val imgWidth = image.width
      val imgHeight = image.height
      val pixels = IntArray(imgWidth * imgHeight)
      image.getRGB(0, 0, imgWidth, imgHeight, pixels, 0, imgWidth)
      val skiaBytes = ByteArray(imgWidth * imgHeight * 4)
      // Each ARGB int becomes blue, green, red, alpha bytes, with alpha forced to 0xFF to match
      // OPAQUE: 0x80112233 gives 0x33, 0x22, 0x11, 0xFF.
      for (i in pixels.indices) {
          val px = pixels[i]
          val r = (px shr 16) and 0xFF
          val g = (px shr 8) and 0xFF
          val b = px and 0xFF
          skiaBytes[i * 4 + 0] = b.toByte()
        skiaBytes[i * 4 + 1] = g.toByte()
        skiaBytes[i * 4 + 2] = r.toByte()
        skiaBytes[i * 4 + 3] = 0xFF.toByte()
    }
      val skiaBitmap = Bitmap()
      val info = ImageInfo.makeS32(imgWidth, imgHeight, ColorAlphaType.OPAQUE)
      skiaBitmap.allocPixels(info)
      // Row stride is the width times four bytes per pixel.
      skiaBitmap.installPixels(info, skiaBytes, imgWidth * 4)
      setBitmap(skiaBitmap.asComposeImageBitmap())
  }
}

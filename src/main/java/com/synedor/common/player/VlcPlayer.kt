/*
 * Drives a libVLC embedded player through vlcj in response to JSON commands and reports state back
 * through eventListener as JSON messages. The companion points JNA and VLC at a bundled libs
 * folder before init builds the factory. The factory lasts for the whole object, while
 * restartPlayer swaps in a fresh player on each playReady. handleCommand matches the command type
 * without regard to case, sets up a proxy source and starts a session on the main dispatcher.
 * refreshTracks keeps the audio and subtitle lists that setAudio and setSubtitle index into, while
 * position and duration are cached values fed through their setters and reset on every restart.
 */
package com.synedor.common.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.synedor.common.AppConfig
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.cache.MediaHolder
import com.synedor.common.io.proxy.ProxyHandler
import com.synedor.common.io.proxy.ProxyRouteHandler
import com.synedor.common.io.proxy.ProxyViewModel
import com.synedor.common.widget.PinStateHolder

import io.github.logging.core.Logger
import io.ktor.http.Url

import java.awt.image.BufferedImage
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy
import uk.co.caprica.vlcj.log.LogLevel
import uk.co.caprica.vlcj.log.NativeLog
import uk.co.caprica.vlcj.media.InfoApi
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters

class VlcPlayer : MediaCommandHandler 
{
    companion object {
      var libPath: String = ""
          private set

        /**
         * Runs when the class is first initialised, so these paths are set before any instance
         * creates its MediaPlayerFactory.
         */
        init
        {
            // Needs the compose.application.resources.dir property: a resources dir of /app/res
            // gives libPath /app/res/libs and plugins at /app/res/libs/plugins.
            val base = java.io.File(System.getProperty("compose.application.resources.dir"))
            this.libPath = java.io.File(base, "libs").absolutePath
            System.setProperty("jna.library.path", libPath)
            System.setProperty("VLC_PLUGIN_PATH", libPath + "/plugins")
        }

        private fun onVlcLog(
        level: LogLevel,
        module: String?,
        file: String?,
        line: Int?,
        name: String?,
        header: String?,
        id: Int?,
        message: String?
      )
      {
          val msg = "[LibVLC][$level][$module] $name($file:$line) \u2192 $message [id=$id]"
          Logger.b(msg, tag = "@vlc")
      }

      // default no-op event listener
      private fun discardEvent(msg : JsonObjectWrapper)
      {
      }

        /**
         * Converts a frame to a premultiplied Skia bitmap, keeping the source alpha, and stores it
         * on the given player; 0x80112233 becomes bytes 0x33, 0x22, 0x11, 0x80.
         */
        private fun pushFrame(player : VlcPlayer, bufImg: BufferedImage)
        {
            val width = bufImg.width
            val height = bufImg.height

            val pixels = IntArray(width * height)
            bufImg.getRGB(0, 0, width, height, pixels, 0, width)

            // Convert to Skia's preferred format
            val skiaBitmap = Bitmap()
            val info = ImageInfo.makeS32(width, height, ColorAlphaType.PREMUL)
            skiaBitmap.allocPixels(info)

            // Four bytes per pixel, in Skia's BGRA order
            val byteArray = pixels.flatMap { argb ->
                listOf(
                    (argb and 0xFF).toByte(),
                    (argb shr 8 and 0xFF).toByte(),
                    (argb shr 16 and 0xFF).toByte(),
                    (argb ushr 24).toByte()
                )
            }.toByteArray()

            // Stride is width * 4 because each pixel takes four bytes.
            skiaBitmap.installPixels(skiaBitmap.imageInfo, byteArray, width * 4)
            player.setBitmap(skiaBitmap.asComposeImageBitmap())
        }
  }

  val videoCallback = VideoFrameCallback()
  // videoCallback is passed as both the buffer-format and the render callback, and true asks vlcj
  // to lock the native buffers.
  private val videoSurface = CallbackVideoSurface(
      videoCallback,
      videoCallback,
      true,
      VideoSurfaceAdapters.getVideoSurfaceAdapter()
  )

  // Handed to NativeDiscovery on every restart to locate libVLC.
  private var discoveryStrategy: NativeDiscoveryStrategy = LibVlcDiscoveryStrategy()
  private val mediaPlayerFactory : MediaPlayerFactory

  // Replaced by restartPlayer, which releases the old one, so callers must re-read this property
  // after a restart rather than keep a reference.
  var mediaPlayer : EmbeddedMediaPlayer
    private set
  // Cached values returned by getPosInfo; they change only through the setters and are zeroed on
  // restart.
  private var position : Long = 0L
  private var duration : Long = 0L

    fun setPosition(value: Long){ position = value }
    fun setDuration(value: Long){ duration = value }

  // Receives every state message; the default drops them, so callers never need a null check.
  var eventListener : (JsonObjectWrapper)->Unit = ::discardEvent
  // Proxy source for the current playReady; it is stopped when the next playReady arrives.
  var currentSource : ProxyViewModel? = null
    private set

  // Rebuilt by refreshTracks; setAudio and setSubtitle look up entries here by list position.
  private val audioTracks = ArrayList<JsonObjectWrapper>()
  private val subtitleTracks = ArrayList<JsonObjectWrapper>()
  private val imagePainter = SkiaImagePainter()
  private val bitmapState = mutableStateOf<ImageBitmap?>(null)
  fun setBitmap(bitmap: ImageBitmap?) { bitmapState.value = bitmap }
  // Adapts pushFrame to a one-argument function bound to this player.
  private val frameCallback : (BufferedImage)->Unit = { pushFrame(this, it) }
  private var nativeLog : NativeLog? = null

  // The old player is released (errors ignored) before the new one is made, and the new player has
  // no video surface, which is why handleCommand sets one right after calling this.
  fun restartPlayer()
  {
      if (AppConfig.isDebugMode() && nativeLog == null) // one log for the factory, kept so its callback lives
      {
          val log = mediaPlayerFactory.application().newLog()
          log.setLevel(LogLevel.DEBUG)
          log.addLogListener(::onVlcLog)
          nativeLog = log
      }

      try { mediaPlayer.release() } catch (x : Exception) {}
        // Native discovery is repeated on each restart with the same strategy.
        NativeDiscovery(discoveryStrategy).discover()
      position = 0L
      duration = 0L
      mediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer()
        // Each new player needs its own listener, since the previous one went away with the
        // released player.
        mediaPlayer.events().addMediaPlayerEventListener(PlayerEventListener(this))
  }

  init
  {
    // One factory serves the object's whole lifetime; --network-caching is in milliseconds, so
    // 1000 means one second of network buffering.
    mediaPlayerFactory = MediaPlayerFactory(
        "--sub-autodetect-file",
        "--sub-source=auto",
        "--osd",
        "--network-caching=1000",
        "--verbose=2",
    )
    // A player must exist before the first restartPlayer call, because that call releases it.
    mediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer()
  }

  // Returns a feedback object that only getPosInfo fills; every other type, an unknown type or an
  // uncaught failure gives an empty object.
  override fun handleCommand(command: JsonObjectWrapper) : JsonObjectWrapper
  {
      val feedback = JsonObjectWrapper()
      try
      {
          // Both sides are lowercased with Locale.ROOT, so "PlayReady" and "PLAYREADY" both match;
          // a missing type becomes an empty string and matches nothing.
          val type = command["type"].asString("").lowercase(Locale.ROOT)
          val isPlayReady = (type == "playReady".lowercase(Locale.ROOT))
          if ( isPlayReady )
          {
              // The previous source is stopped before the player is rebuilt.
              currentSource?.stop()
                restartPlayer()
                mediaPlayer.videoSurface().set(videoSurface)

                try {
                    val contentObj = command["content"].asObject()
                    val url = contentObj["url"].asString("")
                    PinStateHolder.url = url
                    val uri = Url(url)
                    val baseUrl = uri.protocol.name + "://" + uri.host + ":" + uri.port
                    val useCronet = contentObj["useCronet"].asBoolean(false)
                    Logger.b(">>> useCronet = $useCronet", tag = "@player")
                    // useCronet picks ProxyRouteHandler with a P2P or Rnet3 label (isP2p defaults
                    // to false); otherwise it picks ProxyHandler labelled Origin.
                    val source = if (useCronet)
                    {
                        val p2p = contentObj["isP2p"].asBoolean(false)
                        PinStateHolder.sourceName = if (p2p) "P2P [DSN:" + contentObj["dsn"].asString("") + "]" else "Rnet3"
                        ProxyRouteHandler(contentObj, baseUrl)
                    }
                    else
                    {
                        PinStateHolder.sourceName = "Origin"
                        ProxyHandler(contentObj, baseUrl)
                    }
                    currentSource = source

                    // The session starts later on the main dispatcher, so handleCommand returns
                    // before it runs and its failures never reach the catch below.
                    CoroutineScope(Dispatchers.Main).launch {
                        startSession(this@VlcPlayer, command, contentObj, uri)
                    }
                }
                catch (x : Exception)
                {
                    // Any failure while reading content, parsing the URL or building the source
                    // clears the frame and reports state error.
                    videoCallback.bitmap = null
                    val feedback = JsonObjectWrapper()
                    feedback["type"] = "state"
                    feedback["value"] = "error"
                    eventListener(feedback)
                }
            }
          else if ( type == "stop".lowercase(Locale.ROOT))
          {
              // Detaches the cached media from its player before stopping; stop errors are
              // ignored.
              MediaHolder.media?.setPlayer(null)
                try { mediaPlayer.controls().stop() } catch (x : Exception) {}
                videoCallback.bitmap = null
            }
            else if ( type == "play".lowercase(Locale.ROOT) )
            {
                // The state message goes out right after the call, not when libVLC confirms the
                // change; pause works the same way.
                mediaPlayer.controls().play()
                val feedback = JsonObjectWrapper()
                feedback["type"] = "state"
                feedback["value"] = "play"
                eventListener(feedback)
            }
            else if ( type == "pause".lowercase(Locale.ROOT) )
            {
                mediaPlayer.controls().pause()
                val feedback = JsonObjectWrapper()
                feedback["type"] = "state"
                feedback["value"] = "pause"
                eventListener(feedback)
            }
          else if ( type == "seekToOffset".lowercase(Locale.ROOT) )
          {
              try {
                  // Example: time 5000, offset 10000 and length 12000 give 15000, clamped to
                  // 12000; an offset of -8000 gives -3000, raised to 0.
                  val offset = command["value"].asLong()
                  var destPos = mediaPlayer.status().time() + offset
                  val totalTime = mediaPlayer.status().length()
                  if ( totalTime > 0 )  // skip clamping when the length is unknown (0 or -1, as for a live stream)
                      destPos = minOf(destPos, totalTime)
                  destPos = maxOf(destPos, 0L)
                  mediaPlayer.controls().setTime(destPos)
              } catch (x : Exception) {}
          }
          else if ( type == "seekTo".lowercase(Locale.ROOT) )
          {
              // Absolute time in milliseconds, passed on without clamping.
              try { mediaPlayer.controls().setTime(command["value"].asLong()) } catch (x : Exception) {}
          }
          else if ( type == "getPosInfo".lowercase(Locale.ROOT) )
          {
              try {
                  // Reports the cached fields, not a fresh query to the player.
                  feedback["pos"] = position
                  feedback["duration"] = duration
              } catch (x : Exception) {}
          }
          else if ( type == "setAudio".lowercase(Locale.ROOT) )
          {
              try {
                  // index is a position in audioTracks, not a libVLC id, so index 1 picks the id
                  // of the second description; an out-of-range index throws and is ignored.
                  val i = command["index"].asInt()
                  val audioObj = audioTracks[i]
                  val id = audioObj["id"].asInt()
                  mediaPlayer.audio().setTrack(id)
                  // Refreshing sends both lists again, so the isSelected flags follow the change.
                  refreshTracks()
              } catch (x : Exception) {}
          }
          else if ( type == "setSubtitle".lowercase(Locale.ROOT) )
          {
              try {
                  val i = command["index"].asInt()
                  // Same position-to-id lookup as setAudio, using subtitleTracks.
                  val subtitle = subtitleTracks[i]
                  val id = subtitle["id"].asInt()
                  Logger.b(">>> setSubtitle Id = $id", tag = "@player")
                  mediaPlayer.subpictures().setTrack(id)
                  refreshTracks()
              } catch (x : Exception) {}
          }
          else if ( type == "setMute".lowercase(Locale.ROOT) )
          {
              try {
                  // A missing value unmutes.
                  val muted = command["value"].asBoolean(false)
                  mediaPlayer.audio().setMute(muted)
              } catch (x : Exception) {}
          }
   }
   catch (x : Exception)
   { return JsonObjectWrapper() }
   return feedback
  }

  // Builds a text summary of the active video and audio tracks into PinStateHolder.mediaInfo, only
  // when showDebugView is true in the config; failures are logged under @Player.
  fun showDebugInfo()
  {
      val config = ConfigStore.config
      val showDebugInfo = config["showDebugView"].asBoolean(false)
      if (!showDebugInfo)
          return

      try
      {
          val mediaInfo: InfoApi = mediaPlayer.media().info()
          val videoInfo = mediaPlayer.video()
          val audioInfo = mediaPlayer.audio()

          // Find the currently selected video and audio tracks
          val videoTrackId = videoInfo.track()
          val audioTrackId = audioInfo.track()

          // Tracks are matched on the selected ids; when nothing matches, that track's line is
          // left out.
          val activeVideo = mediaInfo.videoTracks().firstOrNull { it.id() == videoTrackId }
          val activeAudio = mediaInfo.audioTracks().firstOrNull { it.id() == audioTrackId }

          val sb = StringBuilder()
          // VIDEO
          if (activeVideo != null)
          {
              // Prefers the size of the last delivered frame over the track's own metadata.
              val resolutionText = if ( videoCallback.bitmap != null )
                  "${videoCallback.bitmap?.width}x${videoCallback.bitmap?.height}"
              else
                  "${activeVideo.width()}x${activeVideo.height()}"

              sb.append("Video: codec=${activeVideo.codecName()}, resolution=${resolutionText}, frameRate=${activeVideo.frameRate()}, ").appendLine()
          }
          else
          {
              // With no matching video track, a resolution line still appears if a frame has
              // arrived.
              val bitmap = videoCallback.bitmap
              if ( bitmap != null )
              {
                  sb.append("Video: resolution=${bitmap.width}x${bitmap.height}").appendLine()
              }
          }
          // AUDIO
          if (activeAudio != null)
              sb.append("<br>Audio: codec=${activeAudio.codecName()}, channels=${activeAudio.channels()}, sampleRate=${activeAudio.rate()} Hz").appendLine()

          PinStateHolder.mediaInfo = sb.toString()
      } 
      catch (x: Exception) 
      { 
          Logger.c("", x, "@Player")
      }
  }

  // Rebuilds both track lists from libVLC's descriptions, marking the entry whose id equals the
  // current selection, then emits an audioTracks message followed by a textTracks message.
  fun refreshTracks()
  {
      audioTracks.clear()
      subtitleTracks.clear()

      val audioTrackDesc = mediaPlayer.audio().trackDescriptions()
      audioTrackDesc.forEach { trackInfo ->
          val item = JsonObjectWrapper()
          item.put("id", trackInfo.id())
          item.put("name", trackInfo.description())
          // Compared against the live selection, so exactly the current track is flagged when its
          // id appears among the descriptions.
          item.put("isSelected", (trackInfo.id() == mediaPlayer.audio().track()))
          audioTracks.add(item)
      }
      val subTrackDesc = mediaPlayer.subpictures().trackDescriptions()
      subTrackDesc.forEach { trackInfo ->
          val item = JsonObjectWrapper()
          item.put("id", trackInfo.id())
          item.put("name", trackInfo.description())
          item.put("isSelected", (trackInfo.id() == mediaPlayer.subpictures().track()))
          subtitleTracks.add(item)
      }

      val msg = JsonObjectWrapper()
      msg["type"] = "state"
      msg["value"] = "audioTracks"
      msg["list"] = audioTracks
      eventListener(msg)

      val textMsg = JsonObjectWrapper()
      textMsg["type"] = "state"
      textMsg["value"] = "textTracks"
      textMsg["list"] = subtitleTracks
      eventListener(textMsg)
  }
}

/*
 * Drives VlcPlayer end to end with JSON commands against a local origin that serves three
 * generated media. These are a 64x48 PNG of one solid colour, a three-second 8 kHz mono WAV tone
 * and an AU stream with no length. Player state events land in states and are consumed by
 * awaitState, while awaitUntil polls player or native state until a condition holds. Tests cover
 * playback through both proxies, pause, seeks, mute, track lists, the source names in
 * PinStateHolder, rapid switching, and the Swing and Skia painters. tearDown stops the player, its
 * current source and the native player before stopping the origin.
 */
package com.synedor.common.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.cache.SboxObject
import com.synedor.common.localServer
import com.synedor.common.url
import com.synedor.common.widget.PinStateHolder
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.utils.io.writeFully
import io.ktor.server.response.respondText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.swing.JPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

class VlcPlayerTest {
    /**
     * Filled with 0x20A060 throughout, so any pixel sampled from a decoded frame should equal that
     * colour.
     */
    private val png = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x20, 0xA0, 0x60); fillRect(0, 0, 64, 48) }
        ImageIO.write(image, "png", out)
    }.toByteArray()
    private val wav = ByteArrayOutputStream().also { out ->
        val samples = ByteArray(8000 * 2 * 3) { i -> if (i % 2 == 1) (if (i / 20 % 2 == 0) 40 else -40).toByte() else 0 }
        val format = AudioFormat(8000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(samples.inputStream(), format, samples.size / 2L), AudioFileFormat.Type.WAVE, out)
    }.toByteArray()
    private val au = ByteArrayOutputStream().also { out -> // no length in its header, like a live stream
        val format = AudioFormat(8000f, 16, 1, true, true)
        // 160000 zero bytes are 80000 frames of 16-bit mono at 8 kHz, which is ten seconds of
        // silence.
        AudioSystem.write(AudioInputStream(ByteArray(160_000).inputStream(), format, -1), AudioFileFormat.Type.AU, out)
    }.toByteArray()
    private val origin = localServer { call ->
        val from = call.request.headers["Range"]?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        when {
            call.request.uri.startsWith("/live.au") -> { // sent without a length; a seek gets the rest
                // The total after the slash is * because this stream's length is never revealed.
                if (from > 0) call.response.header("Content-Range", "bytes $from-${au.size - 1}/*")
                call.respondBytesWriter(status = if (from > 0) HttpStatusCode.PartialContent else HttpStatusCode.OK) { writeFully(au, from, au.size) }
            }
            call.request.uri.startsWith("/still.png") -> call.respondBytes(png, ContentType.Image.PNG)
            call.request.uri.startsWith("/tone.wav") -> call.respondBytes(wav, ContentType.parse("audio/wav"))
            else -> call.respondText("", status = HttpStatusCode.NotFound)
        }
    }
    /**
     * Filled by the player's event listener on its own thread and drained by the test thread.
     */
    private val states = LinkedBlockingQueue<SboxObject>()
    private val player = VlcPlayer().apply { eventListener = { states.add(it) } }

    @After
    fun tearDown() {
        player.handleCommand(SboxObject("""{"type":"stop"}"""))
        player.currentSource?.stop()
        player.mediaPlayer.release() // no native callbacks outlive this test's player
        origin.stop(0, 0)
    }

    private fun command(json: String) = player.handleCommand(SboxObject(json))

    /**
     * Skips other states until one with the wanted value arrives; 20 seconds with no state at all
     * fails the test.
     */
    private fun awaitState(value: String): SboxObject {
        while (true) {
            val state = states.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no state $value")
            if (state["value"].asString() == value) return state
        }
    }

    /**
     * Polls every 50 ms; the check call throws IllegalStateException once 10 seconds have passed.
     */
    private fun awaitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * content is spliced into the JSON right after url, so it must begin with a comma, as in
     * ,"useCronet":true.
     */
    private fun playReady(content: String) =
        command("""{"type":"playReady","content":{"url":"${origin.url}/still.png?v=1"$content}}""")

    @Test
    fun playsThroughTheProxyAndFollowsCommands() {
        ConfigStore.config["showDebugView"] = true
        playReady("")
        awaitState("play")
        assertEquals("Origin", PinStateHolder.sourceName)
        assertEquals("${origin.url}/still.png?v=1", PinStateHolder.url)
        assertTrue(PinStateHolder.mediaInfo, PinStateHolder.mediaInfo.contains("resolution=64x48"))
        awaitUntil { player.videoCallback.bitmap != null }
        assertEquals(64, player.videoCallback.bitmap!!.width)
        // The mask drops the alpha byte so only the PNG's RGB colour is compared.
        assertEquals(0x20A060, player.videoCallback.bitmap!!.getRGB(10, 10) and 0xFFFFFF)

        // Position past 500 ms shows the clock is running; the still image is expected to report a
        // 10000 ms duration.
        awaitUntil { command("""{"type":"getPosInfo"}""")["pos"].asLong() > 500 }
        assertEquals(10_000L, command("""{"type":"getPosInfo"}""")["duration"].asLong())

        command("""{"type":"pause"}""")
        awaitState("pause")
        command("""{"type":"seekTo","value":6000}""")
        awaitUntil { player.mediaPlayer.status().time() in 6000..6500 }
        // An offset far before the current position is expected to clamp at the start, so the time
        // ends below 500 ms.
        command("""{"type":"seekToOffset","value":-60000}""")
        awaitUntil { player.mediaPlayer.status().time() < 500 }
        command("""{"type":"play"}""")
        awaitState("play")
        command("""{"type":"setMute","value":true}""")
        assertTrue(player.mediaPlayer.audio().isMute)
        // An unknown command type yields an empty reply object.
        assertTrue(command("""{"type":"unknown"}""").isEmpty())

        command("""{"type":"stop"}""")
        // Stopping clears the last frame bitmap.
        assertNull(player.videoCallback.bitmap)
    }

    @Test
    fun relativeSeekOnAStreamOfUnknownLengthKeepsItsPlace() {
        command("""{"type":"playReady","content":{"url":"${origin.url}/live.au"}}""")
        awaitState("play")
        awaitUntil { player.mediaPlayer.status().time() > 0 }
        command("""{"type":"pause"}""")
        awaitState("pause")
        // Length 0 is how the native player reports this stream's unknown length, so the seek
        // below cannot rely on a known duration.
        assertEquals(0L, player.mediaPlayer.status().length())
        val before = player.mediaPlayer.status().time()
        command("""{"type":"seekToOffset","value":5000}""")
        // Allows one second of slack under the 5000 ms offset; the origin serves the jump through
        // a Range request.
        awaitUntil { player.mediaPlayer.status().time() >= before + 4000 }
    }

    @Test
    fun zappingEndsTheStoppedSessionQuietly() {
        val uncaught = LinkedBlockingQueue<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Captures exceptions thrown on any thread, such as callbacks from the abandoned session,
        // so the test can fail on them afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            command("""{"type":"playReady","content":{"url":"${origin.url}/tone.wav"}}""")
            // The 15 ms pause lets the WAV session begin starting, so the second playReady arrives
            // while it is still in progress.
            Thread.sleep(15)
            playReady("")
            // A frame 64 pixels wide proves the PNG session took over.
            awaitUntil { player.videoCallback.bitmap?.width == 64 }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty())
    }

    @Test
    fun publishesTracksAndSelectsThemByIndex() {
        command("""{"type":"playReady","content":{"url":"${origin.url}/tone.wav"}}""")
        val audio = awaitState("audioTracks")["list"].value as List<*>
        // Two audio entries are published, with the second one selected at start.
        assertEquals(listOf(false, true), audio.map { (it as SboxObject)["isSelected"].asBoolean() })
        val text = awaitState("textTracks")["list"].value as List<*>
        awaitState("play")
        states.clear()
        // Selecting index 0 must publish a fresh audioTracks state with the selection flipped.
        command("""{"type":"setAudio","index":0}""")
        val changed = states.poll(5, TimeUnit.SECONDS)!!
        assertEquals("audioTracks", changed["value"].asString())
        assertEquals(listOf(true, false), (changed["list"].value as List<*>).map { (it as SboxObject)["isSelected"].asBoolean() })
        states.clear()
        // An index equal to the list size is one past the end and is expected to publish no track
        // state at all.
        command("""{"type":"setSubtitle","index":${text.size}}""")
        Thread.sleep(1000)
        assertTrue(states.none { it["value"].asString().endsWith("Tracks") })
    }

    @Test
    fun playsThroughTheCronetProxyAndReportsErrors() {
        // The extra flags pick the Cronet route and build the P2P source name from dsn.
        playReady(""","useCronet":true,"isP2p":true,"dsn":"d1"""")
        awaitState("play")
        assertEquals("P2P [DSN:d1]", PinStateHolder.sourceName)
        awaitUntil { player.videoCallback.bitmap?.height == 48 }

        command("""{"type":"playReady","content":{"url":"${origin.url}/missing.png","useCronet":true}}""")
        // The source name is set as soon as playReady returns, before the 404 from the origin
        // turns into an error state.
        assertEquals("Rnet3", PinStateHolder.sourceName)
        awaitState("error")
    }

    @Test
    fun videoPanelAndSkiaPainterPaintTheFrame() {
        // A separate vlcj component, independent of VlcPlayer, feeds VideoPanel directly.
        val component = CallbackMediaPlayerComponent()
        try {
            component.mediaPlayer().media().play("${origin.url}/still.png")
            val panel = VideoPanel().apply { setSize(64, 48) }
            panel.setPlayer(component)
            val canvas = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            // Frames arrive asynchronously, so the panel is repainted until the centre pixel shows
            // the PNG colour.
            awaitUntil {
                panel.paint(canvas.createGraphics())
                canvas.getRGB(32, 24) and 0xFFFFFF == 0x20A060
            }
        } finally {
            component.mediaPlayer().controls().stop()
            component.release()
        }

        val painter = SkiaImagePainter()
        val frame = ImageIO.read(png.inputStream())
        val target = JPanel().apply { setSize(8, 8); background = Color.BLUE }
        val canvas = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        // Draws the 64x48 frame into an 8x8 target; the centre must show the frame colour, not the
        // blue background.
        painter.paint(canvas.createGraphics(), target, frame)
        assertEquals(0x20A060, canvas.getRGB(4, 4) and 0xFFFFFF)
        // Reflection reads the private bitmapState to confirm the frame was also turned into a
        // Compose ImageBitmap at its full width.
        val bitmap = SkiaImagePainter::class.java.getDeclaredField("bitmapState").apply { isAccessible = true }
            .get(painter).let { (it as androidx.compose.runtime.MutableState<*>).value as ImageBitmap }
        assertEquals(64, bitmap.width)
        assertEquals(androidx.compose.ui.graphics.Color(0xFF20A060), bitmap.toPixelMap()[10, 10])
    }
}

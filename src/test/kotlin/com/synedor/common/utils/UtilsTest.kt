/*
 * Tests the utility helpers: AES string encryption, gzip byte coding, URL form encoding, file
 * storage roots and UTF-8 file text. It also covers date and duration formatting, card widths
 * driven by screen size, and system info. The constructor pins the default time zone to UTC and
 * the locale to US so formatted times are predictable. restore puts back os.name and clears
 * app.development after each test, because tests switch them to steer the choice of root path.
 * Charset independence is checked by running FileTextProbe in a child JVM whose default encoding
 * is Latin-1.
 */
package com.synedor.common.utils

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.synedor.common.AppConfig
import com.synedor.common.cache.CacheState
import com.synedor.common.cache.SboxObject
import com.synedor.common.runInNewJvm
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Writes Korean text to the file args[0] through FileStore; prints whether it reads back the same. */
object FileTextProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        // The parent test reads this process's output, so it must print nothing but the comparison
        // result.
        FileStore().writeFileText(args[0], "text 가")
        println(FileStore().readFileToString(args[0]) == "text 가")
    }
}

class UtilsTest {
    @get:Rule
    val compose = createComposeRule()

    private val osName = System.getProperty("os.name")

    /**
     * Runs before each test method, so every date assertion sees UTC and US month and AM/PM names.
     */
    init {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        Locale.setDefault(Locale.US)
    }

    @After
    fun restore() {
        System.setProperty("os.name", osName)
        System.clearProperty("app.development")
    }

    @Test
    fun cryptoCodecAndTransformRoundTrip() {
        val aes = CryptoProvider.create()
        val secret = aes.encrypt("""{"pin":"1234"}""", "key", "iv")
        assertNotEquals("""{"pin":"1234"}""", secret)
        assertEquals("""{"pin":"1234"}""", aes.decrypt(secret, "key", "iv"))
        // A wrong key or input that is not Base64 is expected to throw, not return garbage.
        assertThrows(Exception::class.java) { aes.decrypt(secret, "other key", "iv") }
        assertThrows(Exception::class.java) { aes.decrypt("not base64", "key", "iv") }

        val gzip = ByteCodecProvider.create()
        val packed = gzip.encode("#EXTM3U\n{\"alarm\":\"가나다\"}")
        // 0x1f 0x8b is the gzip magic number, so the output is a real gzip stream.
        assertArrayEquals(byteArrayOf(0x1f, 0x8b.toByte()), packed.copyOf(2))
        assertEquals("#EXTM3U\n{\"alarm\":\"가나다\"}", gzip.decode(packed))

        // Space becomes +, & and = are percent-escaped, and the Korean syllable becomes its three
        // UTF-8 bytes.
        assertEquals("a+b%26c%3D%EA%B0%80", createTransform().transform("a b&c=가"))
    }

    @Test
    fun fileStoreRootFollowsPlatformAndAppName() {
        // The stubbed callApp answers getAppName with "My App"; the paths below use it without the
        // space, lower-cased with a leading dot on Linux.
        CacheState.callApp = { if (it["func"].asString() == "getAppName") "My App" else "" }
        val home = System.getProperty("user.home")
        System.setProperty("os.name", "Linux")
        val files = FileAccessProvider.create()
        val root = files.getRootPath()
        assertEquals("$home/.myapp/UserData/File", root)
        assertTrue(File(root).isDirectory)
        System.setProperty("os.name", "Mac OS X")
        assertEquals("$home/Library/Application Support/MyApp/UserData/File", files.getRootPath())
        System.setProperty("app.development", "true")
        // app.development overrides the OS choice with a fixed drive path.
        assertEquals("D:/MyApp_Data/File", files.getRootPath())

        // root still holds the Linux path captured earlier, not the current development path.
        files.writeFileText("$root/t.txt", "text 가")
        files.writeFileBytes("$root/b.bin", byteArrayOf(1, 2, 3))
        assertEquals("text 가", files.readFileToString("$root/t.txt"))
        assertArrayEquals(byteArrayOf(1, 2, 3), files.readFileBytes("$root/b.bin"))
        assertTrue(files.exists("$root/b.bin"))
        assertFalse(files.exists("$root/none"))
        // setRootPath creates the directory, and a fresh provider reports the new root, so the
        // setting outlives the instance.
        files.setRootPath("$root/sub")
        assertTrue(File("$root/sub").isDirectory)
        assertEquals("$root/sub", FileAccessProvider.create().getRootPath())
    }

    @Test
    fun fileTextIsUtf8WhateverTheDefaultCharset() {
        val file = File.createTempFile("text", ".txt")
        // With a Latin-1 default, the Korean character would not survive if FileStore used the
        // platform charset; the probe prints true only on an exact round trip.
        assertEquals("true", runInNewJvm(FileTextProbe::class.java.name, file.path, options = listOf("-Dfile.encoding=ISO-8859-1")))
        assertEquals("text 가", file.readText())
    }

    @Test
    fun datesFormatAndParse() {
        val start = DateFormatter.parseDate("2024-03-05 14:30", "yyyy-MM-dd HH:mm")
        // 14:30 in UTC, returned as epoch milliseconds.
        assertEquals(1709649000000L, start)
        assertEquals("2024/03/05", DateFormatter.formatDate(start, "yyyy/MM/dd"))
        // 90 minutes later gives an end of 16:00, shown as PM 04:00.
        val end = start + 90 * 60_000
        // The first flag picks the year/month/day form over the month-name form, the second shows
        // the date, and the third shows the start time; equal start and end collapse to a single
        // time.
        assertEquals("2024/03/05 PM 02:30 – PM 04:00", formatDateRange(start, end, true, true, true))
        assertEquals("Mar 05 PM 02:30 – PM 04:00", formatDateRange(start, end, false, true, true))
        assertEquals("2024/03/05 – PM 04:00", formatDateRange(start, end, true, true, false))
        assertEquals("Mar 05 – PM 04:00", formatDateRange(start, end, false, true, false))
        assertEquals("PM 02:30 – PM 04:00", formatDateRange(start, end, false, false, true))
        assertEquals("PM 02:30", formatDateRange(start, start, false, false, true))

        // 14:30 plus 9 hours is 23:30 the same day, while plus 10 hours passes midnight.
        assertTrue(DateTimeUtils.isSameDay(start, start + 9 * 3_600_000))
        assertFalse(DateTimeUtils.isSameDay(start, start + 10 * 3_600_000))
        // Zero comes out as 00:00, while a real time uses the 12-hour form.
        assertEquals("00:00", DateTimeUtils.formatTime(0))
        assertEquals("02:30 PM", DateTimeUtils.formatTime(start))
        assertEquals("PM 02:30 – PM 04:00", DateTimeUtils.formatRange(start, start, end, false))
        // With now a day before the start, the range gains a month-day prefix.
        assertEquals("Mar 05 PM 02:30 – PM 04:00", DateTimeUtils.formatRange(start - 86_400_000, start, end, false))
        assertEquals("2024/03/05 PM 02:30 – PM 04:00", DateTimeUtils.formatRangeFromNow(start, end, true))
    }

    @Test
    fun durationsAndScreenSizes() {
        // Negative durations clamp to 00:00.
        assertEquals("00:00", UiUtils.formatDuration(Long.MIN_VALUE + 1))
        // Rounds to the nearest second, so 64.5 s gives 01:05 and 64.499 s gives 01:04; an hour or
        // more adds an hours field.
        assertEquals("01:05", UiUtils.formatDuration(64_500))
        assertEquals("01:04", UiUtils.formatDuration(64_499))
        assertEquals("1:00:07", UiUtils.formatDuration(3_607_000))

        // 400 dp is not wide and gives 184 dp posters and 124 dp thumbs.
        UiUtils.updateScreenSize(400.dp, 800.dp)
        assertFalse(UiUtils.isWideState.value)
        assertEquals(184.dp, UiUtils.posterWidth)
        assertEquals(124.dp, UiUtils.thumbWidth)
        val widths = mutableListOf<Dp>()
        // minCardWidth has to run inside composition, and take(4) ignores any widths added by
        // later recompositions.
        compose.setContent {
            listOf("""{"type":"evtSub"}""", """{"type":"x","cardType":"VOD"}""", """{"type":"live"}""", "{}")
                .forEach { widths += UiUtils.minCardWidth(SboxObject(it)) }
        }
        compose.waitForIdle()
        // evtSub gets 380 dp, a VOD cardType gets the thumb width, and live or empty objects get
        // the poster width.
        assertEquals(listOf(380.dp, 124.dp, 184.dp, 184.dp), widths.take(4))
    }

    @Test
    fun systemInfoComesFromAppConfig() {
        System.setProperty("app.id", "id-1")
        System.setProperty("app.name", "Player")
        System.setProperty("app.version", "2.0")
        // Id, name and version come from the properties set above; both locale values reflect
        // Locale.US from the constructor.
        val info = createSystemInfo()
        assertEquals(listOf("id-1", "Player", "2.0", "en-US", "en-US", "ethernet"),
            listOf(info.getId(), info.getName(), info.getVersion(), info.getLocale(), info.getLanguageTag(), info.getNetworkType()))
        assertEquals("linux", AppConfig.platform())
    }
}

/*
 * Tests of the alarm service from getService and of AlarmFilterRegistry. Each AlarmTest instance
 * sets CacheState.callApp to a fresh app name before it locates alarm.dat through
 * FileAccessProvider or creates the service. The service callback queues each fired action
 * together with whether it ran on the Swing event thread. Tests schedule channel and addon
 * entries, decode the gzip file to check what was saved, and wait on the queue for fired actions.
 * Restoring saved alarms is checked in a child JVM through AlarmProbe, which prints the first
 * action it sees.
 */
package com.synedor.common.alarm

import com.synedor.common.cache.CacheState
import com.synedor.common.cache.SboxObject
import com.synedor.common.runInNewJvm
import com.synedor.common.utils.FileAccessProvider
import com.synedor.common.utils.GzipCodec
import com.synedor.common.widget.KeyEventFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Creates the alarm service for the app in args[0] and prints the first action it fires. */
object AlarmProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before getService, so the child works with the saved alarms of the app name the test
        // passes in.
        CacheState.callApp = { args[0] }
        val fired = LinkedBlockingQueue<SboxObject>()
        getService().setCallback { fired.add(it) }
        // Waits up to 20 seconds for the first fired action and prints its JSON, or null if
        // nothing fired; the test parses this line.
        println(fired.poll(20, TimeUnit.SECONDS)?.toJsonString())
        // Exits with status 0 explicitly, so threads the service may leave running do not keep the
        // child alive past the runner's wait.
        System.exit(0)
    }
}

class AlarmTest {
    /**
     * A new name for each instance keeps alarms saved by one test out of another test's file.
     */
    private val app = "AlarmApp${System.nanoTime()}"
    /**
     * Each fired action, paired with whether its callback ran on the Swing event dispatch thread.
     */
    private val fired = LinkedBlockingQueue<Pair<SboxObject, Boolean>>()

    init {
        // Kotlin runs initializers in declaration order, so this runs before the service field
        // below is set and both the file helpers and the service see this test's app.
        CacheState.callApp = { app }
    }

    private fun alarmFile() = File(FileAccessProvider.create().getRootPath(), "alarm.dat")
    /**
     * The saved file is gzip-encoded JSON text, which the tests search as a string.
     */
    private fun saved() = GzipCodec().decode(alarmFile().readBytes())
    /**
     * Waits up to 10 seconds. A timeout fails through the !! null check, and an action delivered
     * off the Swing thread fails the assertion.
     */
    private fun next() = fired.poll(10, TimeUnit.SECONDS)!!.also { assertTrue(it.second) }.first

    private val service = getService().apply {
        setCallback { fired.add(it to SwingUtilities.isEventDispatchThread()) }
    }

    @Test
    fun scheduleFollowsAndRefusesAndSaves() {
        // One hour ahead, so nothing fires while the test checks what was stored.
        val start = System.currentTimeMillis() + 3_600_000
        val channel = SboxObject("""{"channelId":"ch7","title":"News","startUtcMs":$start}""")
        assertTrue(service.schedule(channel))
        assertTrue(service.isScheduled(channel))
        // A channel entry is keyed as channelId, then the separator :_:, then the start time, for
        // example ch7:_:start.
        assertTrue(saved().contains("ch7:_:$start"))
        val addon = SboxObject("""{"addonId":"ad","name":"Film","startUtcMs":$start}""")
        assertTrue(service.schedule(addon))
        // An addon entry has no channelId and is keyed as addonId, an underscore, then name, so ad
        // and Film give ad_Film.
        assertTrue(saved().contains("ad_Film:_:$start"))

        // Refused: the start is two hours before start, which is one hour in the past.
        assertFalse(service.schedule(SboxObject("""{"channelId":"ch7","startUtcMs":${start - 7_200_000}}""")))
        // Refused: the entry has neither a channelId nor an addonId.
        assertFalse(service.schedule(SboxObject("""{"title":"x","startUtcMs":$start}""")))
        assertTrue(service.cancel(channel))
        // After the cancel, timeMap keeps only the addon's key.
        assertEquals(setOf("ad_Film:_:$start"), SboxObject(saved())["timeMap"].asObject().keys())
        assertFalse(service.isScheduled(channel))
        // A second cancel returns false because the key is already gone.
        assertFalse(service.cancel(channel))
        assertFalse(saved().contains("ch7"))
        assertTrue(service.isScheduled(addon))
        // Cancelled so nothing stays scheduled for this app.
        service.cancel(addon)
    }

    @Test
    fun alarmsFireOnTheSwingThread() {
        // Two seconds ahead, well inside the ten-second wait in next.
        val soon = SboxObject("""{"channelId":"ch1","title":"Soon","startUtcMs":${System.currentTimeMillis() + 2_000}}""")
        assertTrue(service.schedule(soon))
        val live = next()
        // A channel alarm fires as playLive with the channel id in chId, and the fired entry is
        // then no longer scheduled.
        assertEquals("playLive", live["action"].asString())
        assertEquals("ch1", live["chId"].asString())
        assertFalse(service.isScheduled(soon))

        val addon = SboxObject("""{"addonId":"ad","title":"Show","startUtcMs":${System.currentTimeMillis() + 2_000}}""")
        service.schedule(addon)
        val play = next()
        // An addon alarm fires as playAddon and carries the scheduled entry as content.
        assertEquals("playAddon", play["action"].asString())
        assertEquals("Show", play["content"].getField("title").asString())

        // The start is 61.5 seconds ahead, so a one-minute preview is due about 1.5 seconds from
        // now; the preview fires as showNoti while the alarm itself stays scheduled.
        val later = SboxObject("""{"channelId":"ch2","title":"Later","startUtcMs":${System.currentTimeMillis() + 61_500}}""")
        service.schedule(later)
        val preview = next()
        assertEquals("showNoti", preview["action"].asString())
        // The title is wrapped in <b> inside the message.
        assertEquals("The <b>Later</b> starts after 1 minute.", preview["msg"].asString())
        assertTrue(service.isScheduled(later))
        service.cancel(later)
    }

    @Test
    fun savedAlarmsComeBackInANewProcessAndExpiredOnesGo() {
        // One entry a minute in the past and one eight seconds ahead are written straight into the
        // saved layout, where idMap and timeMap are both keyed by alarmId.
        val past = System.currentTimeMillis() - 60_000
        val future = System.currentTimeMillis() + 8_000
        val old = SboxObject("""{"channelId":"old","startUtcMs":$past,"isPreview":false,"alarmId":"old:_:$past"}""")
        val soon = SboxObject("""{"channelId":"ch9","startUtcMs":$future,"isPreview":false,"alarmId":"ch9:_:$future"}""")
        val data = SboxObject().apply {
            put("idMap", SboxObject().apply { put("old:_:$past", old); put("ch9:_:$future", soon) })
            put("timeMap", SboxObject().apply { put("old:_:$past", old); put("ch9:_:$future", soon) })
        }
        alarmFile().writeBytes(GzipCodec().encode(data.toJsonString()))

        // The child must fire ch9 within its 20-second wait, and the expired entry must be gone
        // from what is saved afterwards.
        val action = SboxObject(runInNewJvm(AlarmProbe::class.java.name, app))
        assertEquals("playLive", action["action"].asString())
        assertEquals("ch9", action["chId"].asString())
        assertFalse(saved().contains("old:_:"))
    }

    @Test
    fun registryDispatchesToTheLastFilterFirstAndKeyFiltersWrapKeyEvents() {
        val calls = mutableListOf<String>()
        // matches returns the result of add, which is true, so this filter accepts.
        val first = object : AlarmFilter { override fun matches(value: Any) = calls.add("first") }
        // The negated add returns false, so this filter declines and dispatch moves on.
        val declining = object : AlarmFilter { override fun matches(value: Any) = !calls.add("declining") }
        var key: Key? = null
        val handler: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = {
            if (it.type == KeyEventType.KeyDown) key = it.key
            true
        }
        AlarmFilterRegistry.register(first)
        AlarmFilterRegistry.register(declining)
        // Dispatch tries filters from the last registered back to the first and stops at the first
        // that returns true; declining runs first here, then first accepts.
        assertTrue(AlarmFilterRegistry.dispatch("v"))
        assertEquals(listOf("declining", "first"), calls)

        // KeyEventFilter turns an AWT key event into a Compose KeyEvent for the handler. Being
        // newest, it runs first, and its handler returns true, so neither earlier filter is
        // called.
        AlarmFilterRegistry.register(KeyEventFilter(handler))
        val awt = java.awt.event.KeyEvent(JPanel(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_5, '5', java.awt.event.KeyEvent.KEY_LOCATION_STANDARD)
        calls.clear()
        assertTrue(AlarmFilterRegistry.dispatch(awt))
        // A pressed VK_5 reaches the handler as a KeyDown of Key.Five.
        assertEquals(Key.Five, key)
        assertEquals(emptyList<String>(), calls)

        // The test expects a new KeyEventFilter wrapping the same handler to remove the one
        // registered above.
        AlarmFilterRegistry.unregister(KeyEventFilter(handler))
        AlarmFilterRegistry.unregister(first)
        key = null
        // Only declining is left, so dispatch returns false when no filter accepts.
        assertFalse(AlarmFilterRegistry.dispatch(awt))
        assertNull(key)
        assertEquals(listOf("declining"), calls)
    }
}

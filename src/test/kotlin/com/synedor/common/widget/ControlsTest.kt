/*
 * Renders the custom Compose widgets under a test rule and checks them through injected input and
 * pixel captures. It covers SeekBar taps, drags and ticks, ListFlingHandler flinging and stopping
 * on a press, CircularProgressBar, OutlinedText and LottieView drawing, and BackButton and link
 * handling. pixel captures the first node with a tag and samples it at fractional coordinates, so
 * the checks do not depend on screen density. Callbacks append strings to event lists, which are
 * then compared in order.
 */
package com.synedor.common.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ControlsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * x and y are fractions of the captured image size, where 0.5 is the centre.
     */
    private fun pixel(tag: String, x: Float, y: Float): Color {
        val image = compose.onAllNodesWithTag(tag).onFirst().captureToImage().toPixelMap()
        return image[(x * image.width).toInt(), (y * image.height).toInt()]
    }

    @Test
    fun seekBarReportsTapsDragsAndDrawsTicks() {
        val events = mutableListOf<String>()
        // The black background makes a red tick stand out in the capture.
        @Composable
        fun bar(tag: String, ticks: Boolean) = SeekBar(
            Modifier.testTag(tag).size(200.dp, 24.dp).background(Color.Black), start = 0, max = 4, showTicks = ticks,
            onValueChange = { events += "value $it" }, onDrag = { events += "drag $it" }, onDragFinished = { events += "done" },
        )
        compose.setContent {
            Column {
                SeekBar(Modifier.testTag("seek").size(200.dp, 24.dp), start = 0, max = 100,
                    onValueChange = { events += "value $it" }, onDrag = { events += "drag $it" }, onDragFinished = { events += "done" })
                bar("ticks", true)
                bar("plain", false)
            }
        }
        // A tap at 75% of a 0 to 100 bar reports value 75 and then done, with no drag events.
        compose.onNodeWithTag("seek").performTouchInput { click(Offset(width * 0.75f, centerY)) }
        compose.waitForIdle()
        assertEquals(listOf("value 75", "done"), events)

        events.clear()
        compose.onNodeWithTag("seek").performTouchInput {
            down(Offset(width * 0.2f, centerY))
            // Ten moves of about 3.33% each cover roughly a third of the width, about 33 of 100;
            // the drag values are summed as deltas and must fall within 20 to 34.
            repeat(10) { moveBy(Offset(width * 0.0333f, 0f)) }
            up()
        }
        compose.waitForIdle()
        val drags = events.filter { it.startsWith("drag") }.map { it.removePrefix("drag ").toLong() }
        assertTrue(events.toString(), drags.isNotEmpty() && drags.sum() in 20..34 && events.last() == "done")

        // The test assumes a 6 dp inset on each side of the 200 dp bar, leaving 188 dp of track;
        // 0.5 of that is the middle tick of max 4.
        val tickX = (6f + 0.5f * 188f) / 200f
        assertTrue(pixel("ticks", tickX, 0.5f).red > 0.9f)
        assertTrue(pixel("plain", tickX, 0.5f).red < 0.5f)
    }

    @Test
    fun flingHandlerScrollsCarriesOnAndStopsOnPress() {
        lateinit var list: LazyListState
        lateinit var handler: ListFlingHandler
        compose.setContent {
            list = rememberLazyListState()
            handler = ListFlingHandler(list, rememberCoroutineScope(), Orientation.Vertical)
            // User scrolling is off, so only the handler moves the list.
            LazyColumn(applyModifier(Modifier.testTag("list").size(200.dp, 300.dp), handler), list, userScrollEnabled = false) {
                items(500) { Text("Item $it", Modifier.height(20.dp)) }
            }
        }
        // With a manual clock, fling progress is measured over exact frame times.
        compose.mainClock.autoAdvance = false
        // A 200 px swipe in 100 ms is fast enough to start a fling.
        compose.onNodeWithTag("list").performTouchInput { swipeUp(startY = bottom - 10f, endY = bottom - 210f, durationMillis = 100) }
        compose.mainClock.advanceTimeBy(32)
        assertTrue(handler.isFlinging)
        val afterDrag = list.firstVisibleItemIndex
        compose.mainClock.advanceTimeBy(300)
        val flung = list.firstVisibleItemIndex
        assertTrue("$afterDrag -> $flung", flung > afterDrag)

        // A press during the fling must halt it, and the list must then stay at the same index for
        // the next 500 ms.
        compose.onNodeWithTag("list").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(32)
        compose.onNodeWithTag("list").performTouchInput { up() }
        val stopped = list.firstVisibleItemIndex
        compose.mainClock.advanceTimeBy(500)
        assertTrue(!handler.isFlinging)
        assertEquals(stopped, list.firstVisibleItemIndex)
    }

    @Test
    fun progressOutlinedTextAndLottieDraw() {
        val lottie = """{"v":"5.7.4","fr":30,"ip":0,"op":30,"w":100,"h":100,"layers":[{"ty":1,"ind":1,"sc":"#ff0000",
            "sw":100,"sh":100,"ip":0,"op":30,"st":0,"ks":{"o":{"a":0,"k":100},"r":{"a":0,"k":0},"p":{"a":0,"k":[50,50,0]},
            "a":{"a":0,"k":[50,50,0]},"s":{"a":0,"k":[100,100,100]}}}]}"""
        compose.setContent {
            Column {
                Box(Modifier.testTag("progress").size(100.dp).background(Color.White)) {
                    // Progress 25 is expected to paint a red quarter arc that ends at the
                    // right-hand middle, leaving the left side in blue track.
                    CircularProgressBar(progress = 25f, progressColor = Color.Red, progressWidth = 10.dp, trackColor = Color.Blue, trackWidth = 10.dp)
                }
                Box(Modifier.background(Color.Gray)) {
                    // The 6f black outline around white text means both colours must appear
                    // somewhere in the capture.
                    OutlinedText("HHH", TextStyle(color = Color.White, fontSize = 40.sp), Color.Black, 6f, modifier = Modifier.testTag("outlined"))
                }
                // value stays null until the JSON is parsed, so LottieView appears only later and
                // the test waits for its tag.
                val composition = rememberLottieComposition { LottieCompositionSpec.JsonString(lottie) }.value
                if (composition != null) LottieView(Modifier.testTag("lottie").size(50.dp), composition)
            }
        }
        assertEquals(Color.Red, pixel("progress", 0.95f, 0.45f))
        assertEquals(Color.Blue, pixel("progress", 0.05f, 0.55f))
        val text = compose.onAllNodesWithTag("outlined").onFirst().captureToImage().toPixelMap()
        val colors = (0 until text.width).flatMap { x -> (0 until text.height).map { y -> text[x, y] } }.toSet()
        assertTrue(Color.Black in colors && Color.White in colors)
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("lottie").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Color.Red, pixel("lottie", 0.5f, 0.5f))
    }

    @Test
    fun backButtonAndLinksCallBack() {
        val events = mutableListOf<String>()
        val layout = mutableStateOf<TextLayoutResult?>(null)
        val text = AnnotatedString.Builder().apply {
            append("plain ")
            // The url annotation covers LINK, the end of the text, so clicks at 80% of the width
            // hit it and a click at 5 px misses it.
            pushStringAnnotation("url", "https://a.example")
            append("LINK")
            pop()
        }.toAnnotatedString()
        // Records openUri calls, so the text without a callback can be told apart from the text
        // with one.
        val opener = object : UriHandler { override fun openUri(uri: String) { events += "open $uri" } }
        compose.setContent {
            CompositionLocalProvider(LocalUriHandler provides opener) {
                Column {
                    BackButton(Modifier.testTag("back")) { events += "back" }
                    // When a callback is given, the link goes to it; with a null callback the
                    // UriHandler opens the link.
                    Text(text, Modifier.testTag("withCallback").pointerInput(Unit, LinkTapHandler(layout, text, { events += "link $it" }, opener)),
                        onTextLayout = { layout.value = it })
                    Text(text, Modifier.testTag("withHandler").pointerInput(Unit, LinkTapHandler(layout, text, null, LocalUriHandler.current)))
                    Text(buildAnnotatedString {
                        withLink(LinkAnnotation.Url("https://b.example", linkInteractionListener = LinkClickListener { events += "listener ${(it as LinkAnnotation.Url).url}" })) { append("listened") }
                    })
                }
            }
        }
        compose.onNodeWithTag("back").performClick()
        compose.onNodeWithTag("withCallback").performTouchInput { click(Offset(width * 0.8f, centerY)) }
        // A click on the plain part must produce no event.
        compose.onNodeWithTag("withCallback").performTouchInput { click(Offset(5f, centerY)) }
        compose.onNodeWithTag("withHandler").performTouchInput { click(Offset(width * 0.8f, centerY)) }
        compose.onNodeWithText("listened").performClick()
        compose.waitForIdle()
        // One event per hit in order, and the miss at 5 px adds none.
        assertEquals(listOf("back", "link https://a.example", "open https://a.example", "listener https://b.example"), events)
    }
}

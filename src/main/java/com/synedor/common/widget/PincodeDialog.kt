/*
 * Draws a bottom-sheet PIN pad over a dimmed backdrop while pin.secretMode is true, reading the
 * title, color and entered digits from the PinEntry and sending each key press back through
 * pin.pressKey. PincodeDialog owns the layout and the ways to close it, InputDots mirrors the
 * digit count as four circles, and NumberBoardRow and NumberButton turn a three-column grid of
 * labels into key strings. The PinEntry is shared mutable state: the dialog writes secretMode and
 * calls onReset, and effects keyed on its secretMode, busy, stage and pinVisible rerun their tasks
 * whenever those values change.
 */
package com.synedor.common.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backspace
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.backhandler.BackHandler
import com.synedor.common.theme.ThemeColors.overlayMedium
import com.synedor.common.utils.nonScaledSp
import com.synedor.common.utils.UiUtils
import kotlin.math.min

@Composable
fun PincodeDialog(pin: PinEntry) {
    // The sheet width is the smaller of these two values taken as dp, so 400 and 800 give a
    // 400dp-wide sheet in either orientation.
    val width = UiUtils.screenWidth.value
    val height = UiUtils.screenHeight.value
    // This sits outside AnimatedVisibility, so it runs on first composition and again on every
    // secretMode change, both when showing and when hiding; a new change cancels the run still in
    // progress.
    LaunchedEffect(pin.secretMode) { KeyListenerToggle(pin).run() }
    val background = Color.Black.copy(alpha = 0.8f)
    // The lambdas use the full content height as the start and end offset, so the content slides
    // in from just below the bottom edge and leaves the same way; the dark background is set on
    // this node, so it moves with the sheet.
    AnimatedVisibility(
        pin.secretMode,
        modifier = Modifier.background(background),
        enter = slideInVertically { it },
        exit = slideOutVertically { it }) {
        // These three effects live inside the animated content, so they run only while it is
        // composed, start once each time the sheet enters, and restart when their key changes.
        LaunchedEffect(pin.busy) { ResetLanguageTask(pin).run() }
        LaunchedEffect(pin.stage) { ApplyModeAction(pin).run() }
        LaunchedEffect(pin.pinVisible) { ApplyPendingValue(pin).run() }
        // Remembered so the same source survives recomposition; with indication set to null, the
        // backdrop shows no ripple.
        val source = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = source, indication = null) {
                    // A tap on the backdrop outside the sheet closes the dialog: clearing
                    // secretMode starts the exit slide and reruns the outer effect, then onReset
                    // runs; the back key and the header button take the same two steps in the same
                    // order.
                    pin.secretMode = false; pin.onReset()
                },
            contentAlignment = Alignment.BottomCenter
        ) {
            BackHandler {
                pin.secretMode = false; pin.onReset()
            }
            val sheetSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .width(min(width, height).dp)
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(Color.White)
                    // Consumes taps so they don't reach the dismissing backdrop
                    .clickable(interactionSource = sheetSource, indication = null) {},
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Padding is applied both before and after fillMaxWidth, so the header gets 16dp
                // at the top and start but only 8dp at the end.
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp, bottom = 0.dp, start = 8.dp, end = 8.dp)
                        .fillMaxWidth()
                        .padding(top = 8.dp, start = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BackButton(onClick = {
                        pin.secretMode = false; pin.onReset()
                    })
                    Text(
                        pin.title, Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        color = pin.color,
                        fontSize = 15.nonScaledSp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(10.dp))
                InputDots(pin.digits)
                // Keys arrive as label strings, the digits "0" to "9" plus "C" and "B" from
                // NumberBoardRow.
                NumberBoard { pin.pressKey(it) }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun InputDots(digits: List<Int> = emptyList(),) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There are always four circles; a circle is filled when the digit count is greater than
        // its index, so two digits fill the first two, and five or more digits still show all four
        // filled.
        for (i in 0 until 4) {
            val filled = if (i == 0) digits.isNotEmpty() else digits.size > i
            PinIndicator(filled)
        }
    }
}

@Composable
private fun PinIndicator(filled: Boolean) {
    // Every circle keeps its 2dp outline; only the fill switches between overlayMedium and
    // transparent.
    Box(
        Modifier
            .padding(10.dp)
            .size(15.dp)
            .clip(CircleShape)
            .background(if (filled) overlayMedium else Color.Transparent)
            .border(2.dp, overlayMedium, CircleShape)
    )
}

@Composable
private fun NumberBoard(onKey: (String) -> Unit) {
    val labels = listOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        ".",
        "0",
        "X",
    )
    NumberBoardRow(labels, onKey)
}

@Composable
private fun NumberBoardRow(
    list: List<String>, onKey: (String) -> Unit
) {
    // The labels 1 to 9 followed by C, 0 and B, laid out three per row, make four rows with 0
    // centered at the bottom between C and B.
    val labels = (1..9).map { it.toString() }.toMutableList()
    labels.addAll(mutableListOf("C", "0", "B"))
    LazyVerticalGrid(
        columns = GridCells.Fixed(3), contentPadding = PaddingValues(
            start = 12.dp, top = 16.dp, end = 12.dp, bottom = 16.dp
        )
    ) {
        items(labels.size, contentType = { labels[it] }) {
            NumberButton(onKey = onKey, label = labels[it])
        }
    }
}

@Composable
internal fun NumberButton(
    modifier: Modifier = Modifier, label: String = "1", onKey: (String) -> Unit = {},
) {
    // Each button sends its own label rather than anything about its icon, so the backspace key
    // reports "B" and the delete-forever key reports "C".
    IconButton(onClick = { onKey(label) }, modifier = Modifier.size(60.dp)) {
        when (label) {
            "B" -> {
                Icon(
                    painter = rememberVectorPainter(Icons.Rounded.Backspace),
                    contentDescription = "Delete",
                    modifier = Modifier.size(30.dp),
                    tint = overlayMedium
                )
            }

            "C" -> {
                Icon(
                    painter = rememberVectorPainter(Icons.Rounded.DeleteForever),
                    contentDescription = "Remove",
                    modifier = Modifier.size(30.dp),
                    tint = overlayMedium
                )
            }

            else -> {
                Text(
                    label, color = overlayMedium,
                    fontSize = 22.nonScaledSp
                )
            }
        }
    }
}

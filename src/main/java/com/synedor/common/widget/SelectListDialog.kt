package com.synedor.common.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.ListItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.theme.ThemeColors
import com.synedor.common.utils.UiUtils
import kotlinx.coroutines.runBlocking
import kotlin.math.min

/**
 * Data-driven selection dialog that shows a scrollable, icon-decorated list
 * of options anchored to the bottom of the screen.
 *
 * The dialog is only shown while [PopupState.visible] is `true`.
 *
 * Item properties are read from [JsonObjectWrapper.get] using:
 * - `"name"` — display text (if empty, it is resolved in a blocking coroutine).
 * - `"subName"` — secondary text shown below the display text.
 * - `"icon"` — model of an asynchronously loaded icon.
 * - `"ivIcon"` — an [ImageVector] used when there is no `"icon"`, or when loading `"icon"` fails.
 *
 * @param state  Mutable popup state that controls list items, selection index, and callbacks.
 */
@Composable
fun SelectListDialog(state: PopupState) {
    // Returning before Dialog means nothing is composed or attached while hidden, so no window
    // exists until visible becomes true.
    if (!state.visible)
        return

    val screenWidth = UiUtils.screenWidth.value
    val screenHeight = UiUtils.screenHeight.value
    val dialogProperties = DialogProperties(usePlatformDefaultWidth = false)

    // remember(state) keeps one lambda per state object across recompositions. The dialog is
    // hidden first, then onDismiss runs, so the callback sees visible already false.
    Dialog(onDismissRequest = remember(state) { {
                state.setVisible(false)
                state.onDismiss()
            } }, properties = dialogProperties) {
        DialogContent(state, screenWidth, screenHeight)
    }
}

/**
 * The actual dialog layout: full-screen dismiss overlay, bottom-aligned card,
 * optional title text, and a scrollable [ListItem] column.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun DialogContent(state: PopupState, screenWidth: Float, screenHeight: Float) {
    val interactionSource = remember { MutableInteractionSource() }
    // The full-screen Box turns any tap outside the card into a dismissal, in the same order as
    // onDismissRequest. A null indication means no ripple over the whole screen.
    Box(contentAlignment = Alignment.BottomCenter, modifier = Modifier.fillMaxSize().clickable(interactionSource, null, onClick = remember(state) { {
        state.setVisible(false)
        state.onDismiss()
    } })) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(min(screenWidth, screenHeight).dp)
                .heightIn(max = (screenHeight * 0.8f).dp)
                .clip(RoundedCornerShape(15.dp, 15.dp, 0.dp, 0.dp))
                .background(Color.White)
                .padding(horizontal = 15.dp, vertical = 15.dp)
                // Consume clicks on the card so they don't dismiss the dialog
                .clickable(remember { MutableInteractionSource() }, null, onClick = {})
        ) {
            // Optional title text at the top of the card
            if (state.text.isNotEmpty()) {
                Text(
                    text = state.text,
                    color = ThemeColors.overlayMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.h5
                )
                Spacer(Modifier.height(15.dp))
            }
            // The parent's heightIn cap bounds this scrolling column, so long lists scroll inside
            // the card instead of overflowing it. focusRestorer sends focus back to the last
            // focused item.
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(
                        rememberScrollState()
                    )
                    .fillMaxHeight()
                    .focusRestorer()
                    .focusGroup()
            ) {
                state.items.forEachIndexed { index, item ->
                    // Resolve display name: prefer the explicit "name" field, else resolve it in a blocking coroutine
                    val sName = remember(item) {
                        var name = item.get("name").asString("")
                        if (name.isEmpty())
                            // runBlocking holds the composing thread until the loader returns.
                            // remember(item) limits this to once per item instance.
                            name = runBlocking { StringResourceLoader(item).run(this) }
                        name
                    }
                    val sSubName = remember(item) { item.get("subName").asString("") }
                    // State under this key follows the position, not the item, so reordering items
                    // keeps each slot's state with its index.
                    key(index) {
                        val modifier = Modifier
                            .clip(CircleShape)
                            .background(if (index == state.index) ThemeColors.overlayMedium else Color.Transparent)
                            .clickable { state.onSelect(index) }
                        // "icon" wins over "ivIcon". With neither key, ListItem gets no icon slot.
                        val icon = if (item.hasKey("icon")) {
                            // Icon loaded asynchronously from the "icon" model
                            @Composable { DrawItemIcon(index, state, item) }
                        } else if (item.hasKey("ivIcon")) {
                            // Pre-resolved ImageVector
                            @Composable { DrawItemVectorIcon(index, state, item) }
                        } else null
                        // A blank or whitespace-only subName gives no secondary slot, so the row
                        // keeps its single-line layout.
                        val secondaryText = if (!sSubName.isBlank()) { @Composable { DrawSubtitle(sSubName) } } else null
                        ListItem(modifier = modifier, icon = icon, secondaryText = secondaryText, trailing = {
                            DrawCheckMark(index, state) }, text = {
                            DrawItemTitle(index, state, sName) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawItemIcon(index: Int, state: PopupState, item: JsonObjectWrapper) {
    // overlayContent is null unless "ivIcon" exists. The model lambda yields an empty string when
    // "icon" has no string value.
    com.a.a.a.a(coverModel = remember(item) { { item.get("icon").asString("") } }, modifier = Modifier.padding(start = 4.dp).size(30.dp), imageOptions = com.a.a.n(contentScale = ContentScale.Fit), overlayContent = if (!item.hasKey("ivIcon"))
        null
    else
        { _ ->
            // Fall back to the ImageVector when the icon can't be shown
            DrawItemVectorIcon(index, state, item)
        }
    )
}

@Composable
private fun DrawItemVectorIcon(index: Int, state: PopupState, item: JsonObjectWrapper) {
    val ivIcon = item.get("ivIcon")
    // hasKey alone does not prove the type. Any "ivIcon" value that is not an ImageVector throws
    // here during composition.
    Icon(ivIcon.value as? ImageVector
        ?: throw IllegalArgumentException("Value is not of type ImageVector: ${ivIcon.value}"), "", modifier = Modifier.padding(start = 4.dp).size(30.dp), tint = if (index == state.index) Color.White else ThemeColors.overlayMedium)
}

@Composable
private fun DrawSubtitle(sSubName: String) {
    Text(text = sSubName, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun DrawCheckMark(index: Int, state: PopupState) {
    // Only the row whose index equals state.index gets the check. An out-of-range index marks no
    // row.
    if (index == state.index)
        Icon(Icons.Rounded.Done, contentDescription = "Checklist", modifier = Modifier.size(30.dp), tint = Color.White)
}

@Composable
private fun DrawItemTitle(index: Int, state: PopupState, sName: String) {
    Text(sName, modifier = Modifier.fillMaxWidth(), color = if (index == state.index) Color.White else ThemeColors.overlayMedium, fontWeight = FontWeight.Medium)
}

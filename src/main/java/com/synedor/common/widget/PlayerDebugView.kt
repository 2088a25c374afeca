/*
 * Draws a translucent black debug panel of text lines taken from PinStateHolder, shown only when
 * the showDebugView config entry is true. Source name, message and url are joined into one string
 * with HTML-style markup, and channel and peers into another. Each non-blank block is rendered
 * with NotificationText in its own colour and size.
 */
package com.synedor.common.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.synedor.common.alarm.ConfigStore
import com.synedor.common.theme.ThemeColors
import com.synedor.common.utils.nonScaledSp

@Composable
fun PlayerDebugView() {
    // The false argument is passed as the fallback for this entry, and the panel is skipped
    // entirely unless the flag is set.
    val showDebugView = ConfigStore.config["showDebugView"].asBoolean(false)
    if (!showDebugView) return
    // Each part is appended only when non-blank, so a source name with a blank message yields the
    // coloured name followed by " : ".
    var msg = ""
    if (PinStateHolder.sourceName.isNotBlank())
        msg +=
            "<b><span style=\"color:#51AAFF\">${PinStateHolder.sourceName}</span></b> : "
    if (PinStateHolder.message.isNotBlank())
        msg += "<span style=\"color:#FFD600\">${PinStateHolder.message}</span>"
    // The url follows a break tag even when name and message are blank, in which case msg starts
    // with that break.
    if (PinStateHolder.url.isNotBlank()) msg += "<br>${PinStateHolder.url}"

    var peersMsg = ""
    if (PinStateHolder.channel.isNotBlank())
        peersMsg +=
            "<span style=\"color:#0FD501\">Serving ${PinStateHolder.channel} channel> " +
                    "Peers: ${PinStateHolder.peers}</span>"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only this block is capped, at five lines with an ellipsis; the other blocks pass no line
        // limit.
        if (msg.isNotBlank())
            NotificationText(
                text = msg,
                color = ThemeColors.errorSurface,
                fontSize = 12.nonScaledSp,
                lineHeight = 16.nonScaledSp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 5
            )
        if (PinStateHolder.hint.isNotBlank())
            NotificationText(
                text = PinStateHolder.hint,
                color = Color.White,
                fontSize = 12.nonScaledSp,
                lineHeight = 16.nonScaledSp
            )
        if (PinStateHolder.mediaInfo.isNotBlank())
            NotificationText(
                text = PinStateHolder.mediaInfo,
                color = ThemeColors.onPrimaryDisabled,
                fontSize = 11.nonScaledSp,
                lineHeight = 15.nonScaledSp
            )
        if (peersMsg.isNotBlank()) {
            NotificationText(
                text = peersMsg,
                color = ThemeColors.onPrimaryDisabled,
                fontSize = 12.nonScaledSp,
                lineHeight = 16.nonScaledSp
            )
            // The note sits inside the peers block, so it stays hidden whenever channel is blank,
            // even if the note has text.
            if (PinStateHolder.note.isNotBlank())
                NotificationText(
                    text = PinStateHolder.note,
                    color = ThemeColors.onPrimaryDisabled,
                    fontSize = 11.nonScaledSp,
                    lineHeight = 15.nonScaledSp
                )
        }
    }
}

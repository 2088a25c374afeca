/*
 * Draws a column of notification cards from the view model's notifications list, each card showing
 * an icon, a bold name and an optional message. Each entry is read by the string keys "icon",
 * "tint", "name" and "msg", so the panel depends on entries holding those keys with suitable value
 * types.
 */
package com.synedor.common.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.synedor.common.utils.nonScaledSp

@Composable
fun NotificationPanel(
    viewModel: NotificationViewModel,
    compact: Boolean
){
    // Compact mode takes 40% of the available width instead of 75%, and the 60dp vertical padding
    // keeps cards away from the top and bottom edges.
    Column(
        modifier = Modifier
            .fillMaxWidth(if(compact) 0.4f else 0.75f)
            .fillMaxHeight()
            .padding(vertical = 60.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Keying by index ties each card's composition state to its position in the list, not to
        // the notification itself.
        viewModel.notifications.forEachIndexed { index, noti ->
            key(index) {
                // Only the end corners are rounded, so each card looks attached to the start edge
                // of the panel.
                Row(
                    modifier = Modifier.clip(
                            shape = RoundedCornerShape(
                                topEnd = 10.dp,
                                bottomEnd = 10.dp
                            )
                        )
                        .background(Color.White.copy(alpha = .85f))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon entry must hold an ImageVector, because this cast fails on anything
                    // else. The tint uses a safe cast and falls back to 85% black.
                    val icon = noti["icon"].value as ImageVector
                    Icon(
                        painter = rememberVectorPainter(icon),
                        contentDescription = "Noti Icon",
                        modifier = Modifier.size(28.dp),
                        tint = noti["tint"].value as? Color ?: Color.Black.copy(alpha = .85f)
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        val msg = noti["msg"].asString("")
                        val name = noti["name"].asString("")
                        NotificationText(text = name, color = Color.Black, fontSize = 15.nonScaledSp, fontWeight = FontWeight.Bold)
                        // An empty message adds no second line, so the card shows only the name.
                        if (msg.isNotEmpty())
                            NotificationText(text = msg, color = Color.Black.copy(alpha = .8f), fontSize = 14.nonScaledSp)
                    }
                }
            }
        }
    }
}

/*
 * Keeps a list of short-lived notices for a Compose UI: each new notice goes to the front of an
 * observable list, and a coroutine removes that same notice three seconds later.
 */
package com.synedor.common.widget

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synedor.common.cache.JsonObjectWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationViewModel: ViewModel() {
    /**
     * Compose observes this list, so each add or remove redraws whatever reads it.
     */
    val notifications = SnapshotStateList<JsonObjectWrapper>()

    fun addNotification(
        name: String,
        msg: String = "",
        icon: ImageVector = Icons.Rounded.Info,
        tint: Color = Color.Black.copy(alpha = .85f)
    ){
        val notification = JsonObjectWrapper()
        notification.put("name", name)
        notification.put("msg", msg)
        notification.put("icon", icon)
        notification.put("tint", tint)
        // Index 0 puts the newest notice first.
        notifications.add(0, notification)

        viewModelScope.launch(Dispatchers.IO) {
            // The wait is 3000 ms and runs in viewModelScope, so it is cancelled if the view model
            // is cleared first.
            delay(3000)
            notifications.remove(notification)
        }
    }
}

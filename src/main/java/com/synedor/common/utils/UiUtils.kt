/*
 * Holds screen-size-driven layout values in a companion object and offers small display helpers.
 * updateScreenSize stores the size and wide flag. On narrow screens it also recomputes the card
 * widths that minCardWidth hands out by card type.
 */
package com.synedor.common.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import com.synedor.common.cache.JsonObjectWrapper
import kotlin.math.abs

class UiUtils {
    companion object {
        /**
         * These are Compose state, so composables that read screenWidth or screenHeight recompose
         * after updateScreenSize; posterWidth and thumbWidth are plain vars and trigger no
         * recomposition.
         */
        private val screenWidthState = mutableStateOf(0.dp)
        private val screenHeightState = mutableStateOf(0.dp)
        var posterWidth = 190.dp
        var thumbWidth = 128.dp
        val isWideState = mutableStateOf(false)
        private val contentPadding = PaddingValues(horizontal = 40.dp, vertical = 16.dp)

        var screenWidth: Dp
            get() = screenWidthState.value
            set(value) {
                screenWidthState.value = value
            }
        var screenHeight: Dp
            get() = screenHeightState.value
            set(value) {
                screenHeightState.value = value
            }

        fun updateScreenSize(width: Dp, height: Dp) {
            screenWidth = width
            screenHeight = height
            isWideState.value = screenWidth > screenHeight
            // Dp divided by Dp is a plain ratio. For example, 400dp fits 2.1 posters, so
            // posterWidth becomes max(184dp, 160dp) = 184dp, and 3.1 thumbs gives thumbWidth
            // max(124dp, 100dp) = 124dp.
            val itemsCount = width / 190.dp
            if (itemsCount < 3) {
                posterWidth = max(width * 0.46f, 160.dp)
            }
            val thumbCount = width / 128.dp
            if (thumbCount < 4) {
                thumbWidth = max(width * 0.31f, 100.dp)
            }
        }

        @Composable
        fun dpToPx(dp: Float): Float {
            // This reads the density of the current composition, so it can only be called from
            // composable code.
            val density = LocalDensity.current
            return with(density) { dp.dp.toPx() }
        }

        @Composable
        /**
         *@param info 卡片信息
         *@return 卡片最小宽度
         */
        fun minCardWidth(info: JsonObjectWrapper): Dp {
            return try {
                // Lookups are lowercased, so card types match regardless of case; any exception
                // from them falls back to posterWidth.
                val type = info["type"].asString().lowercase()
                val cardType = info["cardType"].asString(type).lowercase()

                when (cardType) {
                    "evtsub" -> screenWidth - 20.dp
                    "poster", "series", "vod", "moive" -> {
                        thumbWidth
                    }
                    else -> {
                        posterWidth
                    }
                }
            } catch (e: Exception) {
               posterWidth
            }
        }

        /**
         * The sign is dropped and half a second rounds up: 59,500 ms becomes 60 s, shown as
         * "01:00".
         */
        fun formatDuration(milliseconds: Long): String {
            // 未设置时长的标记值按 0 处理
            val originalMilliseconds = if (milliseconds == Long.MIN_VALUE + 1) 0L else milliseconds

            // 四舍五入到秒
            val totalSeconds = (abs(originalMilliseconds) + 500L) / 1000L

            // 计算小时、分钟、秒
            val seconds = totalSeconds % 60L
            val minutes = (totalSeconds / 60L) % 60L
            val hours = totalSeconds / 3600L

            // 格式化为两位数
            val formattedSeconds = if (seconds < 10L) "0$seconds" else seconds.toString()
            val formattedMinutes = if (minutes < 10L) "0$minutes" else minutes.toString()

            // Hours appear only when nonzero and are not padded: 3,725,000 ms is 3725 s, giving
            // "1:02:05".
            return if (hours > 0) {
                "$hours:$formattedMinutes:$formattedSeconds"
            } else {
                "$formattedMinutes:$formattedSeconds"
            }
        }
    }
}

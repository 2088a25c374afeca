/*
 * Holds one shared palette of Compose colors built from ARGB hex literals, where the top byte is
 * alpha. Only the public values are reachable from other code. All values are immutable and are
 * created once, when the object is first accessed.
 */
package com.synedor.common.theme

import androidx.compose.ui.graphics.Color

object ThemeColors {
    private val lightPurple = Color(0xFFBB86FC)
    private val purple = Color(0xFF6200EE)
    private val darkPurple = Color(0xFF3700B3)
    private val teal = Color(0xFF03DAC5)
    private val charcoal = Color(0xFF272727)
    /**
     * Copies white with alpha 0.78, so the color stays white and only its opacity drops.
     */
    val onPrimaryDisabled = Color.White.copy(alpha = 0.78f)
    private val translucentBlack = Color(0xB0000000)
    val hint = Color(0xFFFFFFFF)
    /**
     * Same ARGB value as translucentBlack, but public.
     */
    val scrim = Color(0xB0000000)
    private val crimson = Color(0xFFCC0001)
    private val darkTeal = Color(0xFF01796B)
    val blueGray = Color(0xFF5A6CF3)
    val warningSurface = Color(0xFFFFD600)
    val errorSurface = Color(0xFFFF6D00)
    private val faintBlack = Color(0x60000000)
    private val halfBlack = Color(0x80000000)
    val overlayMedium = Color(0xA0000000)
    private val dimBlack = Color(0xD0000000)
    private val gray = Color(0xFF757575)
    private val pureRed = Color(0xFFFF0000)
    val white = Color(0xFFFFFFFF)
    val deepViolet = Color(0xFF423460)
    private val steelGray = Color(0xFF7E7E7E)
    private val green = Color(0xFF46D369)
    private val darkSlate = Color(0xFF292F36)
    private val violet = Color(0xFF58009C)
    private val magenta = Color(0xFFC804A1)
    private val ocean = Color(0xFF01819C)
}

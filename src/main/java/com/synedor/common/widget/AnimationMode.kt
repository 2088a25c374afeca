/*
 * Names the three playback styles LottieView can choose between.
 */
package com.synedor.common.widget

enum class AnimationMode
{
    Normal,
    Loop,
    LoopReverse
}

package com.synedor.common.widget

import androidx.compose.ui.Modifier

fun applyModifier(
    modifier: Modifier,
    m: ListFlingHandler
): Modifier {
    return m.applyFlingGesture(modifier)
}

/*
 * Returns whatever Modifier flingHandler.applyFlingGesture produces from the given modifier.
 */
package com.synedor.common.widget

import androidx.compose.ui.Modifier

fun applyModifier(
    modifier: Modifier,
    flingHandler: ListFlingHandler
): Modifier {
    return flingHandler.applyFlingGesture(modifier)
}

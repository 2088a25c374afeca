/*
 * Lets an implementer attach fling gesture handling to a supplied modifier.
 */
package com.synedor.common.widget

import androidx.compose.ui.Modifier

interface Marker {
    fun applyFlingGesture(modifier: Modifier): Modifier
}

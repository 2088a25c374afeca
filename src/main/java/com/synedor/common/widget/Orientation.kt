/*
 * Names the two directions, horizontal and vertical, that a widget can take.
 */
package com.synedor.common.widget

enum class Orientation {
    Horizontal,
    Vertical,
}

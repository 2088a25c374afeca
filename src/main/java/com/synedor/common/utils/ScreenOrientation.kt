/*
 * Six orientation choices for SystemInfo.setOrientation, fixed ones plus sensor-driven variants.
 */
package com.synedor.common.utils

enum class ScreenOrientation {
    UNSPECIFIED,
    LANDSCAPE,
    PORTRAIT,
    SENSOR_LANDSCAPE,
    SENSOR_PORTRAIT,
    SENSOR
}

package com.synedor.common.widget

interface Marker {
}

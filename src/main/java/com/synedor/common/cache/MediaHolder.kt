/*
 * Exposes one process-wide nullable VideoPanel reference, initialized to null.
 */
package com.synedor.common.cache

import com.synedor.common.player.VideoPanel

object MediaHolder {
    val media: VideoPanel? = null
}

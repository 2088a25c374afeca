package com.synedor.common.player

import java.io.File
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy

/**
 * Finds libVLC in the app's bundled libs folder, [VlcPlayer.libPath].
 */
class LibVlcDiscoveryStrategy : NativeDiscoveryStrategy {
    override fun supported(): Boolean = true

    override fun discover(): String? =
        VlcPlayer.libPath.takeIf { path -> File(path).list()?.any { it.startsWith("libvlc") } == true }

    override fun onFound(path: String): Boolean = true

    // VlcPlayer already points VLC_PLUGIN_PATH at the bundled plugins
    override fun onSetPluginPath(path: String): Boolean = true
}

package com.velvoza.sonidostickers.ui

/**
 * Keeps the `stop` callbacks of registered playback sources so that all of them
 * can be stopped at once with [stopAll].
 */
object PlaybackHub {
    private val stoppers = LinkedHashSet<() -> Unit>()

    fun register(stop: () -> Unit) {
        stoppers.add(stop)
    }

    fun unregister(stop: () -> Unit) {
        stoppers.remove(stop)
    }

    /** Invokes every registered stop callback, ignoring failures. */
    fun stopAll() {
        // Copying first lets a callback unregister itself mid-loop; runCatching keeps one failure
        // from skipping the rest.
        stoppers.toList().forEach { runCatching { it() } }
    }
}

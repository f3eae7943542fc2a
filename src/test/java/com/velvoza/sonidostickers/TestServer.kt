package com.velvoza.sonidostickers

import stubserver.StickerServer

/** Starts the replacement server once per JVM, on the port that the pom's test settings point the app at. */
object TestServer {
    fun start() {
        runCatching { StickerServer(port = 18765).start() }
    }
}

package com.velvoza.sonidostickers

import java.io.File
import java.nio.file.Files
import stubserver.StickerServer

/** Starts the replacement server once per JVM, on the port that the pom's test settings point the app at. */
object TestServer {
    /** A copy of the server's data, so that a test can change what it serves. */
    val data: File = Files.createTempDirectory("server").toFile().also { File("stubs/server/data").copyRecursively(it, true) }

    fun start() {
        runCatching { StickerServer(data, port = 18765).start() }
    }
}

package com.jalderia.tornadowatch.data

import com.sun.net.httpserver.HttpsServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import stormfeed.StormFeed

/** Serves [alerts] through the feed stand-in for the length of one test; the file starts missing. */
class FeedRule : ExternalResource() {
    val alerts: File = File.createTempFile("alerts", ".json")
    private lateinit var server: HttpsServer

    override fun before() {
        // With no file the feed answers 503.
        alerts.delete()
        server = StormFeed.start(alerts)
    }

    /**
     * Public so a test can stop the server early.
     */
    public override fun after() {
        server.stop(0)
        alerts.delete()
    }

    /** Waits for the repository's first snapshot that [until] accepts. */
    fun await(until: (AlertSnapshot) -> Boolean): AlertSnapshot =
        runBlocking { withTimeout(10_000) { AlertsRepository.state.first(until) } }
}

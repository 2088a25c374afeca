package com.synedor.common

import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.coroutines.runBlocking
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit

/** A local HTTP server on 127.0.0.1 answering every request with [handler]. */
fun localServer(handler: suspend (ApplicationCall) -> Unit): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        // The tailcard path {...} matches any path, so the handler itself decides what to answer
        // from the URI.
        routing { route("{...}") { handle { handler(call) } } }
    }.start()

/**
 * Port 0 lets the system choose a free port, so the real port is read from the first resolved
 * connector; runBlocking is needed because resolvedConnectors suspends until the engine has bound.
 */
val EmbeddedServer<*, *>.url: String
    get() = "http://127.0.0.1:${runBlocking { engine.resolvedConnectors().first().port }}"

fun httpGet(url: String, vararg headers: Pair<String, String>): HttpResponse<String> {
    // Each pair is added with header, so a repeated name is sent once for each pair.
    val request = HttpRequest.newBuilder(URI(url)).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
}

/** Runs [mainClass] in a new JVM with this one's class path and settings, then [options]; returns what it printed. */
fun runInNewJvm(mainClass: String, vararg args: String, options: List<String> = emptyList()): String {
    // Only agent paths and -D property flags given at launch are copied into the child; other
    // flags such as -Xmx or -agentlib are not.
    val jvmArgs = java.lang.management.ManagementFactory.getRuntimeMXBean().inputArguments
        .filter { it.startsWith("-agentpath:") || it.startsWith("-D") }
    val java = File(System.getProperty("java.home"), "bin/java").path
    val command = listOf(java) + jvmArgs + options + listOf("-cp", System.getProperty("java.class.path"), mainClass) + args
    // Standard error is discarded, so only standard output is read, and reading all of it before
    // waitFor keeps the child from stalling on a full pipe.
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.bufferedReader().readText()
    // A child still running after 60 seconds, or one exiting with a non-zero status, fails with
    // its output in the message.
    check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "$mainClass failed: $out" }
    // Only the last non-blank line counts, so earlier log output is ignored; a child that printed
    // nothing makes last throw NoSuchElementException.
    return out.lines().last { it.isNotBlank() }
}

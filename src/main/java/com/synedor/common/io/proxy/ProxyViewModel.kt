/*
 * Runs a local CIO HTTP server on a free loopback port and routes every GET path to the subclass's
 * handle, inside the ViewModel's scope. start keeps one deferred that completes with the base URL
 * once the server is up. stop shuts the server down, fails a still-pending deferred and resets all
 * state, so a later start builds a fresh server.
 */
package com.synedor.common.io.proxy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.utils.HttpClientProviderFactory
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class ProxyViewModel(
    protected val config: JsonObjectWrapper,
    protected val baseUrl: String
) : ViewModel() {

    private var server: EmbeddedServer<CIOApplicationEngine, *>? = null
    private var serverJob: Job? = null
    private var port: Int = 0
    /**
     * Shared by repeated start calls until stop clears it.
     */
    private var readySignal: CompletableDeferred<String>? = null

    /**
     * Implement your proxy logic here
     */
    protected abstract suspend fun handle(call: ApplicationCall)

    fun start(): Deferred<String> {
        // A second start before stop returns the same deferred instead of launching another
        // server.
        readySignal?.let { return it }

        val newSignal = CompletableDeferred<String>()
        readySignal = newSignal

        if (serverJob?.isActive == true) {
            getUrl()?.let { newSignal.complete(it) } // Already running
            return newSignal
        }

        // Port allocation and server startup run on the IO dispatcher.
        serverJob = viewModelScope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            port = allocatePort()
            server = embeddedServer(CIO, port) {
                routing {
                    get("/{...}") {
                        handle(call)
                    }
                }
            }.start(wait = false)

            getUrl()?.let { newSignal.complete(it) }
        }
        serverJob?.start() // started once assigned, so getUrl() sees it

        return newSignal
    }


    fun stop() {
        // Allows one second of grace and five seconds in total for the server to stop.
        server?.stop(1000, 5000)
        serverJob?.cancel()
        readySignal?.let {
            if (!it.isCompleted) {
                // Failing the deferred wakes any caller awaiting it instead of leaving it
                // suspended.
                it.completeExceptionally(IllegalStateException("Proxy stopped before ready"))
            }
        }
        readySignal = null
        server = null
        serverJob = null
        port = 0
    }

    /**
     * Null until a port has been allocated, and whenever the job is not active.
     */
    fun getUrl(): String? = if (serverJob?.isActive == true && port != 0)
        "http://127.0.0.1:$port" else null

    private fun allocatePort(): Int = HttpClientProviderFactory.create().getFreePort()

    /** Upstream headers not to copy: the body content sets type and length, the engine the transfer encoding. */
    protected fun isBodyHeader(name: String): Boolean = name.lowercase() in bodyHeaders

    private companion object {
        /**
         * The entries are lowercase to match the lowercased name checked in isBodyHeader.
         */
        val bodyHeaders = setOf("content-type", "content-length", "transfer-encoding")
    }
}

/*
 * The loopback HTTP server the stand-ins run on: one context for every path, handled on a small
 * pool of daemon threads; each exchange is closed after its handler returns.
 */
package com.obdadex.iptvstream.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoopbackHttpServer(
    private val requestedPort: Int,
    private val threadName: String,
    private val threads: Int,
    private val handle: (HttpExchange) -> Unit,
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started; the requested one before. */
    val port: Int get() = server?.address?.port ?: requestedPort

    val baseUrl: String
        get() {
            val addr = server?.address?.address ?: InetAddress.getLoopbackAddress()
            val host = if (addr is Inet6Address) "[${addr.hostAddress}]" else addr.hostAddress
            return "http://$host:$port"
        }

    fun start() {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(threads) { r -> Thread(r, threadName).apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }
}

package com.altatix.languageserver

import org.eclipse.lsp4j.jsonrpc.Endpoint
import java.util.concurrent.CompletableFuture

/**
 * Routes server-originated notifications to [sink]; requests go to [client]. Notifications the
 * typed LSP4J dispatcher already owns ([named], `$/…` housekeeping) pass through to [client] unchanged.
 */
class ServerNotifications(
    private val client: Endpoint,
    private val named: Set<String>,
    private val sink: (String, Any?) -> Unit,
) : Endpoint {
    /**
     * Requests always pass through; only notifications are routed.
     */
    override fun request(method: String, parameter: Any?): CompletableFuture<*> = client.request(method, parameter)

    override fun notify(method: String, parameter: Any?) {
        // Methods in named and every `$/` method reach client; all others go only to sink.
        if (method in named || method.startsWith("$/")) {
            client.notify(method, parameter)
        } else {
            sink(method, parameter)
        }
    }
}

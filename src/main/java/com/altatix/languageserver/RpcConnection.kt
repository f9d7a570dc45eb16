/*
 * Runs a JSON-RPC link to a language server over a pair of streams, with bounded queues and one
 * shared failure state. Every outbound message from the remote endpoint goes through a bounded
 * channel that a single writer coroutine drains, while a reader coroutine parses input and hands
 * each message to the endpoint. Each request sent on the wire holds a semaphore slot until its
 * response arrives. The first failure, from either pipe, a limit or a caller, is stored once,
 * completes finished, fails all tracked futures and cancels the outbox, and checkOpen rethrows it
 * afterwards. Nothing is written or read until start launches both coroutines.
 */
package com.altatix.languageserver

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.MessageIssueException
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

internal class RpcConnection(
    private val scope: CoroutineScope,
    input: InputStream,
    output: OutputStream,
    client: LanguageClient,
    options: SessionOptions,
) {
    private val limits = options.limits
    /**
     * Holds only the first failure, because fail uses compareAndSet against null.
     */
    private val failure = AtomicReference<LanguageServerFailure?>()
    /**
     * Sends use trySend, so a full queue fails the whole connection instead of suspending the
     * sender.
     */
    private val outbox = Channel<Outgoing>(limits.maxQueuedMessages)
    /**
     * Futures that fail fails exceptionally; each removes itself here once it completes.
     */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()
    /**
     * Ids of requests actually sent, so that only replies to them give back a slot.
     */
    private val wireRequests = ConcurrentHashMap.newKeySet<String>()
    /**
     * One permit for each outgoing request that has not been answered yet.
     */
    private val slots = Semaphore(limits.maxPendingRequests)

    /**
     * Completed once with the first failure, and the end of server output counts as one.
     */
    val finished = CompletableDeferred<LanguageServerFailure>()

    private val handler: MessageJsonHandler
    private val local: Endpoint
    private val endpoint: RemoteEndpoint
    private val server: LanguageServer
    private val producer: BoundedMessageProducer
    private val consumer: StreamMessageConsumer

    init {
        val methods = mutableMapOf<String, JsonRpcMethod>()
        methods += ServiceEndpoints.getSupportedMethods(LanguageServer::class.java)
        methods += ServiceEndpoints.getSupportedMethods(client.javaClass)

        // Extensions may add methods but not replace LSP or client methods; a name clash,
        // including between two extensions, throws during construction.
        options.extensions.forEach { method ->
            require(method.methodName !in methods) { "Extension cannot replace ${method.methodName}" }
            methods[method.methodName] = method
        }

        handler = MessageJsonHandler(methods)
        val own = ServiceEndpoints.toEndpoint(client)
        val notifications = options.notifications
        // With notifications configured, the client endpoint is wrapped and given the client's own
        // method names.
        local = if (notifications == null) {
            own
        } else {
            val allowed = ServiceEndpoints.getSupportedMethods(client.javaClass).keys
            ServerNotifications(own, allowed, notifications)
        }
        // All outbound traffic, including replies to server requests, passes through enqueue and
        // its limits.
        this.endpoint = RemoteEndpoint(
            { message -> enqueue(message) },
            local,
        )
        this.endpoint.jsonHandler = handler
        server = ServiceEndpoints.toServiceObject(this.endpoint, LanguageServer::class.java)
        // Messages reported with parse issues also pass through received, so a response that has
        // issues still frees its slot.
        producer = BoundedMessageProducer(input, handler, { message, issues ->
            received(message)
            this.endpoint.handle(message, issues)
        }, limits)
        consumer = object : StreamMessageConsumer(output, handler) {
            // The header is built from the encoded length before anything is written, so throwing
            // here rejects an oversized message before any of it is sent.
            override fun getHeader(contentLength: Int): String {
                if (contentLength > limits.maxMessageBytes) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.LIMIT,
                        "Outgoing language-server message is too large",
                    )
                }
                return super.getHeader(contentLength)
            }
        }
        // The handler uses the endpoint to look up the expected result type for replies to
        // requests it sent.
        handler.methodProvider = this.endpoint
    }

    fun start() {
        // Writer: entries are handled one at a time in order, so a flush marker completes only
        // after every message queued before it was consumed.
        scope.launch(PIPE_IO) {
            try {
                for (next in outbox) {
                    next.message?.let { message ->
                        runInterruptible {
                            consumer.consume(message)
                        }
                    }
                    next.flushed?.complete(Unit)
                }
            } catch (error: Exception) {
                fail(error)
            }
        }

        scope.launch(PIPE_IO) {
            try {
                runInterruptible {
                    // Reader: each message updates the slot count before the endpoint dispatches
                    // it.
                    producer.listen {
                        received(it)
                        endpoint.consume(it)
                    }
                }
                // listen returning means the input ended, which is treated as a transport failure.
                fail(
                    LanguageServerFailure(
                        LanguageServerFailure.Kind.TRANSPORT,
                        "Language-server output ended",
                    ),
                )
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun checkOpen() {
        failure.get()?.let { throw it }
    }

    fun notify(send: (LanguageServer) -> Unit) {
        checkOpen()
        send(server)
        // The second check raises a failure that happened while the message was being queued.
        checkOpen()
    }

    fun <T> request(send: (LanguageServer) -> CompletableFuture<T>): CompletableFuture<T> {
        checkOpen()
        // Tracking makes a later connection failure complete this future exceptionally.
        return track(send(server))
    }

    fun notify(method: String, params: Any?) {
        checkOpen()
        endpoint.notify(method, params)
        checkOpen()
    }

    fun request(method: JsonRpcMethod, params: Any?): CompletableFuture<Any?> {
        checkOpen()
        return track(endpoint.request(method.methodName, params))
    }

    /**
     * Converts a timeout, a remote error reply (message cut to 1,000 characters, code kept) and a
     * protocol mismatch into LanguageServerFailure kinds.
     */
    suspend fun <T> await(future: CompletableFuture<T>, timeout: Duration): T =
        try {
            withContext(Dispatchers.Default) {
                try {
                    withTimeout(timeout) {
                        future.await()
                    }
                } catch (error: TimeoutCancellationException) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.TIMEOUT,
                        "Language-server request timed out",
                        error,
                    )
                } catch (error: ResponseErrorException) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.REMOTE,
                        error.responseError.message.take(1_000),
                        error,
                        error.responseError.code,
                    )
                } catch (error: MessageIssueException) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.PROTOCOL,
                        "Language server returned a reply that does not match the protocol",
                        error,
                    )
                }
            }
        } finally {
            // Cancels the future when the wait ended early, for example after a timeout or caller
            // cancellation.
            if (!future.isDone) {
                future.cancel(true)
            }
        }

    suspend fun <T> call(
        timeout: Duration,
        send: (LanguageServer) -> CompletableFuture<T>,
    ): T = await(request(send), timeout)

    /**
     * Queues a marker behind pending messages and waits until the writer reaches it. If the queue
     * is full, fail fails the connection, and that also fails the tracked marker, so the await
     * throws instead of hanging.
     */
    suspend fun flush() {
        checkOpen()
        val flushed = track(CompletableFuture<Unit>())
        if (!outbox.trySend(Outgoing(flushed = flushed)).isSuccess) {
            fail(limitFailure())
        }
        flushed.await()
    }

    fun fail(cause: Throwable) {
        // Any other cause is wrapped as a TRANSPORT failure.
        val error = cause as? LanguageServerFailure
            ?: LanguageServerFailure(
                LanguageServerFailure.Kind.TRANSPORT,
                "Language-server connection failed",
                cause,
            )
        // Only the first call has any effect; later failures are dropped.
        if (!failure.compareAndSet(null, error)) {
            return
        }

        finished.complete(error)
        pending.forEach { it.completeExceptionally(error) }
        outbox.cancel()
    }

    /**
     * The failure check comes after the add. A future tracked at the same time as fail therefore
     * gets failed either by fail's loop or by this check.
     */
    private fun <T> track(future: CompletableFuture<T>): CompletableFuture<T> {
        pending += future
        future.whenComplete { _, _ -> pending.remove(future) }
        failure.get()?.let(future::completeExceptionally)
        return future
    }

    private fun enqueue(message: Message) {
        // Invoked for every outbound message, so after a failure every send throws.
        checkOpen()
        if (message is RequestMessage) {
            // Slots are taken without waiting; running out fails the whole session.
            if (!slots.tryAcquire()) {
                val error = LanguageServerFailure(
                    LanguageServerFailure.Kind.LIMIT,
                    "Too many unanswered language-server requests; restart the session",
                )
                fail(error)
                throw error
            }
            wireRequests += message.id
        }
        if (!outbox.trySend(Outgoing(message = message)).isSuccess) {
            val error = limitFailure()
            fail(error)
            throw error
        }
    }

    // A reply to one of our requests frees the slot that request held.
    private fun received(message: Message) {
        // remove returns false for unknown or repeated ids, so each request gives back its slot at
        // most once.
        if (message is ResponseMessage && wireRequests.remove(message.id)) {
            slots.release()
        }
    }

    private fun limitFailure(): LanguageServerFailure =
        LanguageServerFailure(
            LanguageServerFailure.Kind.LIMIT,
            "Language-server output queue is full",
        )

    /**
     * Either a message to write or a flush marker; if both are set, the writer writes the message
     * and then completes the marker.
     */
    private data class Outgoing(
        val message: Message? = null,
        val flushed: CompletableFuture<Unit>? = null,
    )

    companion object {
        // Shared by every connection, and each started connection keeps two blocking pipe
        // coroutines on it for its lifetime.
        val PIPE_IO: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(96)
    }
}

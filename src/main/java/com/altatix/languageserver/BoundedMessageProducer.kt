/*
 * Reads framed language-server messages while capping both header size and declared body length,
 * and raises errors and stream closure as LanguageServerFailure. The wrapped HeaderInput counts in
 * two modes. In header mode it counts single-byte reads against maxHeaderBytes. In body mode it
 * tallies the bytes the body consumes. handleMessage switches the mode around each body and drains
 * any unread body bytes, so the next header starts in the right place.
 */
package com.altatix.languageserver

import java.io.FilterInputStream
import java.io.InputStream

import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.MessageIssueHandler
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer

class BoundedMessageProducer private constructor(
    private val bounded: HeaderInput,
    handler: MessageJsonHandler,
    issues: MessageIssueHandler,
    private val limits: SessionLimits
) : StreamMessageProducer(bounded, handler, issues) {
    constructor(
        input: InputStream,
        handler: MessageJsonHandler,
        issues: MessageIssueHandler,
        limits: SessionLimits
    ) : this(HeaderInput(input, limits.maxHeaderBytes), handler, issues, limits)

    /**
     * A null message from the base reader is reported as a protocol failure and never reaches the
     * callback.
     */
    override fun listen(callback: MessageConsumer) =
        super.listen { message ->
            message ?: throw LanguageServerFailure(
                LanguageServerFailure.Kind.PROTOCOL, "Expected a language-server message"
            )
            callback.consume(message)
        }

    override fun parseHeader(line: String, headers: Headers) {
        super.parseHeader(line, headers)
        // This runs after each header line is parsed, so an oversized Content-Length fails before
        // the body is read.
        if (headers.contentLength > limits.maxMessageBytes) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.LIMIT,
                "Language-server message exceeds ${limits.maxMessageBytes} bytes"
            )
        }
    }

    override fun handleMessage(input: InputStream, headers: Headers): Boolean {
        // Switches to body mode, so header counting pauses and body bytes are tallied for drain.
        bounded.header = false
        return try {
            // drain reads whatever part of contentLength the base reader left behind. For example,
            // with 100 bytes declared and 60 read, it reads the last 40.
            super.handleMessage(input, headers).also { bounded.drain(headers.contentLength) }
        } finally {
            // This runs even when handling fails, so the next message's header is counted from
            // zero.
            bounded.resetHeader()
        }
    }

    /**
     * Failures already raised here keep their kind, and any other error is wrapped as a protocol
     * failure.
     */
    override fun fireError(error: Throwable): Nothing {
        throw error as? LanguageServerFailure
            ?: LanguageServerFailure(
                LanguageServerFailure.Kind.PROTOCOL, "Invalid language-server message", error
            )
    }

    override fun fireStreamClosed(cause: Exception): Nothing {
        throw LanguageServerFailure(
            LanguageServerFailure.Kind.TRANSPORT, "Language-server output closed", cause
        )
    }

    /**
     * Header bytes are counted only through the single-byte read. Bulk reads are tallied only in
     * body mode.
     */
    private class HeaderInput(input: InputStream, private val limit: Int) : FilterInputStream(input) {
        var header = true
        private var bytes = 0

        private var bodyBytes = 0

        fun resetHeader() {
            bytes = 0
            bodyBytes = 0
            header = true
        }

        fun drain(contentLength: Int) {
            val scratch = ByteArray(8192)
            while (bodyBytes < contentLength) {
                // Each pass asks for at most the remaining body bytes, capped at the scratch size.
                // The overridden bulk read advances bodyBytes, which ends the loop, and end of
                // stream reports a truncated message.
                if (read(scratch, 0, minOf(scratch.size, contentLength - bodyBytes)) < 0) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.PROTOCOL, "Truncated language-server message"
                    )
                }
            }
        }

        override fun read(): Int {
            val value = super.read()
            if (header && value != -1) {
                bytes += 1
                // This fails as soon as the count passes the limit; for example, a limit of 4
                // fails on the fifth header byte.
                if (bytes > limit) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.LIMIT,
                        "Language-server header exceeds $limit bytes"
                    )
                }
            }
            if (!header && value != -1) {
                bodyBytes += 1
            }
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { count ->
                if (count > 0 && !header) {
                    bodyBytes += count
                }
            }
    }
}

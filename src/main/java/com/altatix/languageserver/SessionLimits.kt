package com.altatix.languageserver

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runtime limits for a language-server session. Every timeout must be positive and finite, every
 * count must be positive, and one document may not exceed the whole-session character budget.
 *
 * @property initializeTimeout Startup deadline.
 * @property requestTimeout Response deadline for each request.
 * @property shutdownTimeout Grace period granted to shutdown.
 * @property maxPendingRequests Simultaneous requests admitted.
 * @property maxQueuedMessages Messages allowed to wait for the writer.
 * @property maxMessageBytes Maximum message body size accepted from the server.
 * @property maxHeaderBytes Maximum bytes for one server header line.
 * @property maxDocumentCharacters Maximum character length of one document.
 * @property maxSessionCharacters Maximum character length across all open documents.
 * @property maxOpenDocuments Maximum simultaneously open documents.
 * @property retainedOutputCharacters Characters of server output retained.
 */
public data class SessionLimits(
    val initializeTimeout: Duration = 30.toDuration(DurationUnit.SECONDS),
    val requestTimeout: Duration = 15.toDuration(DurationUnit.SECONDS),
    val shutdownTimeout: Duration = 3.toDuration(DurationUnit.SECONDS),
    val maxPendingRequests: Int = 64,
    val maxQueuedMessages: Int = 64,
    val maxMessageBytes: Int = 8 * 1024 * 1024,
    val maxHeaderBytes: Int = 8 * 1024,
    val maxDocumentCharacters: Int = 1_000_000,
    val maxSessionCharacters: Int = 8_000_000,
    val maxOpenDocuments: Int = 128,
    val retainedOutputCharacters: Int = 16_000
) {
    /**
     * These checks also run on every copy(), so no instance with an invalid limit can exist.
     */
    init {
        // Duration.INFINITE passes isPositive, so isFinite is needed to reject it; zero and
        // negative durations fail.
        require(listOf(initializeTimeout, requestTimeout, shutdownTimeout).all { it.isPositive() && it.isFinite() })
        // Zero counts fail too; any failure throws IllegalArgumentException without naming the
        // offending field.
        require(
            listOf(
                maxPendingRequests, maxQueuedMessages, maxMessageBytes, maxHeaderBytes,
                maxDocumentCharacters, maxSessionCharacters, maxOpenDocuments, retainedOutputCharacters
            ).all { it > 0 }
        )
        // Otherwise one document at its full allowed size would already exceed the session total.
        require(maxDocumentCharacters <= maxSessionCharacters)
    }
}

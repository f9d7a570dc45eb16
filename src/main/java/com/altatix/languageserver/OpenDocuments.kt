package com.altatix.languageserver

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * The live set of synced documents.
 */
internal class OpenDocuments(
    private val connection: RpcConnection,
    private val features: ServerFeatures,
    private val limits: SessionLimits,
) {
    private val lock = Mutex()

    /** Oldest first, so the least recently touched document is evicted first. */
    private val documents = LinkedHashMap<String, SourceDocument>(16, 0.75f, true)

    /**
     * Kept in step with documents so holds() can answer from any thread without the lock.
     */
    private val heldUris = ConcurrentHashMap.newKeySet<String>()

    /**
     * Called when a document leaves the live set, whether a caller closed it or it was evicted
     * to make room.
     */
    var onClose: (String) -> Unit = {}

    /** Whether [uri] is a document this class holds open. Reads without taking the lock. */
    fun holds(uri: String): Boolean = uri in heldUris

    /**
     * Installs [text] as the document's content, opening the document on first sync.
     */
    suspend fun sync(
        uri: String,
        languageId: String,
        text: String,
    ): DocumentVersion =
        lock.withLock {
            // Both checks run before any state changes, so a rejected sync leaves the document as
            // it was.
            if (!features.openClose || features.synchronization == TextDocumentSyncKind.None) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.UNSUPPORTED,
                    "Language server does not support document synchronization",
                )
            }
            if (text.length > limits.maxDocumentCharacters) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.LIMIT,
                    "The document exceeds ${limits.maxDocumentCharacters} characters",
                )
            }
            // The map is in access order, so this read also marks the document as most recently
            // used.
            val document = documents[uri]
            when {
                document == null -> {
                    // With replacing = null the new document also counts against maxOpenDocuments,
                    // so room is made before it is added.
                    makeRoom(text.length, replacing = null)
                    val opened = SourceDocument(uri, languageId, version = 1, text)
                    heldUris += uri
                    connection.notify {
                        it.textDocumentService.didOpen(
                            DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text)),
                        )
                    }
                    documents[uri] = opened
                    DocumentVersion(opened)
                }
                // Same text and language: no version bump and no notification, and the existing
                // instance is returned, so earlier DocumentVersions stay current.
                document.text == text && document.languageId == languageId -> DocumentVersion(document)
                else -> {
                    makeRoom(text.length, replacing = document)
                    val updated =
                        document.copy(
                            languageId = languageId,
                            version = document.version + 1,
                            text = text,
                        )
                    val change =
                        if (features.synchronization == TextDocumentSyncKind.Incremental) {
                            // Incremental servers get only the edit from the old text; others get
                            // the whole new text.
                            document.changeTo(text)
                        } else {
                            TextDocumentContentChangeEvent(text)
                        }
                    connection.notify {
                        it.textDocumentService.didChange(
                            DidChangeTextDocumentParams(
                                VersionedTextDocumentIdentifier(uri, updated.version),
                                listOf(change),
                            ),
                        )
                    }
                    documents[uri] = updated
                    DocumentVersion(updated)
                }
            }
        }

    suspend fun close(uri: String) =
        lock.withLock {
            closeHeld(uri)
        }

    /**
     * Validates [at] and [position], then runs [send] while still holding the lock and returns
     * its future. Holding the lock keeps the document from changing or closing between the check
     * and the request being sent.
     */
    suspend fun <T> dispatch(
        at: DocumentVersion,
        position: Position,
        send: (TextDocumentIdentifier, Position) -> CompletableFuture<T>,
    ): CompletableFuture<T> =
        lock.withLock {
            // Identity, not equality: any change of content or language makes a new copy, so an
            // older DocumentVersion fails here even if its text matches.
            if (documents[at.uri] !== at.document) throw stale()
            at.document.check(position)
            // send gets a fresh Position, not the caller's instance.
            send(TextDocumentIdentifier(at.uri), Position(position.line, position.character))
        }

    /**
     * As [dispatch], for requests carrying several positions.
     *
     * Every position is validated before the request is sent, so a bad one rejects the request.
     */
    suspend fun <T> dispatch(
        at: DocumentVersion,
        positions: List<Position>,
        send: (TextDocumentIdentifier) -> CompletableFuture<T>,
    ): CompletableFuture<T> =
        lock.withLock {
            if (documents[at.uri] !== at.document) throw stale()
            val document = at.document
            // Checked against the same instance that passed the staleness check above.
            positions.forEach(document::check)
            send(TextDocumentIdentifier(at.uri))
        }

    /** The text the server holds for [uri], or null if it is not open. */
    suspend fun text(uri: String): String? =
        lock.withLock {
            documents[uri]?.text
        }

    /** Whether [at] is still the content the server holds. */
    suspend fun current(at: DocumentVersion): Boolean =
        lock.withLock {
            documents[at.uri] === at.document
        }

    private fun makeRoom(
        characters: Int,
        replacing: SourceDocument?,
    ) {
        // Evicts the least recently used documents, never the one being replaced, until the new text fits.
        while (documents.isNotEmpty() &&
            (replacing == null && documents.size >= limits.maxOpenDocuments ||
                otherCharacters(replacing) + characters > limits.maxSessionCharacters)
        ) {
            // Evicts the least recently used document other than the one being replaced.
            closeHeld(documents.keys.first { it != replacing?.uri })
        }
    }

    /**
     * Callers must hold the lock.
     */
    private fun closeHeld(uri: String) {
        // Closing a uri that is not open does nothing: no onClose call and no didClose.
        if (documents.remove(uri) == null) return
        heldUris -= uri
        onClose(uri)
        connection.notify { it.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri))) }
    }

    private fun stale(): LanguageServerFailure =
        LanguageServerFailure(
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            "The document changed or was closed; sync it again",
        )

    /**
     * Summed as Long so many large documents cannot overflow Int. With documents of 3 and 5
     * characters, replacing the 5-character one gives 3.
     */
    private fun otherCharacters(replacing: SourceDocument?): Long = documents.values.sumOf { it.text.length.toLong() } - (replacing?.text?.length ?: 0)
}

package com.altatix.languageserver

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionTriggerKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureHelpTriggerKind
import org.eclipse.lsp4j.TextDocumentContentParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * A running language-server session.
 *
 * Position-based requests are sent for a given document version; an answer that arrives after
 * the document changed fails as `STALE_DOCUMENT`. A request for a feature the server did not
 * claim fails as `UNSUPPORTED` without reaching the server.
 */
public class LanguageServerSession private constructor(
    internal val process: ServerProcess,
    internal val connection: RpcConnection,
    private val client: SessionClient,
    public val features: ServerFeatures,
    private val options: SessionOptions,
) {
    /**
     * The client and the document table are wired both ways. The client consults the table through
     * documentHolder, and closes made by the table are reported to client.documentForgetter.
     */
    private val documents = OpenDocuments(connection, features, options.limits).also {
        client.keeps = it.documentHolder
        it.onClose = client.documentForgetter
    }

    /**
     * The mark is monotonic, so elapsed time is unaffected by wall-clock changes.
     */
    internal val started: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    /**
     * Serializes close so repeated or concurrent calls converge on one shutdown.
     */
    private val closeLock = Mutex()

    /**
     * Keeps command runs from overlapping, because each run collects the edits applied while it
     * runs.
     */
    private val commandLock = Mutex()

    /** Lifecycle state. */
    public val status: StateFlow<SessionStatus> = process.status

    /** The server's retained output. */
    public val output: StateFlow<String> = process.log

    /** Progress reported by the server since initialization. */
    public val readiness: StateFlow<Readiness> = client.readiness

    /** Diagnostics publications received from the server. */
    public val published: SharedFlow<DocumentDiagnostics> = client.published

    /** Operating-system process id of the child process. */
    public val processId: Long get() = process.pid

    /**
     * Whether [diagnostics] can answer: the server claimed document-diagnostic pull, or
     * registered it dynamically.
     */
    public val pullsDiagnostics: Boolean get() = features.pullDiagnostics || client.pullRegistered

    /** The latest publication received for [uri], or `null` if none was received. */
    public fun lastPublished(uri: String): DocumentDiagnostics? = client.lastPublished(uri)

    /**
     * Opens [uri] with [languageId] and [text], or changes it to [text] when already open.
     */
    public suspend fun sync(uri: String, languageId: String, text: String): DocumentVersion? {
        // Readiness is checked first, so a closed session never opens or changes a document.
        ready()
        return documents.sync(uri, languageId, text)
    }

    /** Whether the current open generation is exactly [at]. */
    public suspend fun holds(at: DocumentVersion): Boolean = documents.current(at)

    /** The text held for [uri] as last synchronized with the server. */
    public suspend fun heldText(uri: String): String? = documents.text(uri)

    /**
     * Reports changes of watched files to the server (`workspace/didChangeWatchedFiles`);
     * a no-op when [changes] is empty or the session is not ready.
     */
    public fun filesChanged(changes: Map<String, FileChangeType>) {
        // Phase is checked directly rather than through ready(), so this non-suspending call never
        // throws for a session that is not ready.
        if (changes.isEmpty() || status.value.phase != SessionStatus.Phase.READY) return
        try {
            connection.notify { server ->
                server.workspaceService.didChangeWatchedFiles(
                    DidChangeWatchedFilesParams(changes.map { (uri, type) -> FileEvent(uri, type) }),
                )
            }
        } catch (_: LanguageServerFailure) {
            // The session is closing or failed — the report is dropped.
        }
    }

    /** Closes [uri] on the server when the session is ready. */
    public suspend fun closeDocument(uri: String) {
        // Unlike most operations, closing a document outside READY returns silently instead of
        // failing.
        if (status.value.phase != SessionStatus.Phase.READY) return
        try {
            documents.close(uri)
        } catch (_: LanguageServerFailure) {
            // Failures while closing are ignored.
        }
    }

    /** Resolves the definition of the symbol at [position] of [at]; absent, one, or many. */
    public suspend fun definition(at: DocumentVersion, position: Position): NavigationResult =
        navigate(at, position, features.definition, "definition", Locations.definitionMapper) {
            service, id, offset ->
            service.definition(DefinitionParams(id, offset))
        }

    /** Resolves implementation for [at] and [position]; absent, one, or many. */
    public suspend fun implementation(at: DocumentVersion, position: Position): NavigationResult =
        navigate(
            at,
            position,
            features.implementation,
            "implementation",
            Locations.implementationMapper,
        ) { service, id, offset -> service.implementation(ImplementationParams(id, offset)) }

    /** Finds references to the symbol at [at] and [position], optionally including declaration. */
    public suspend fun references(
        at: DocumentVersion,
        position: Position,
        includeDeclaration: Boolean = false,
    ): NavigationResult =
        navigate(at, position, features.references, "references", Locations.referenceMapper) {
            service, id, offset ->
            service.references(ReferenceParams(id, offset, ReferenceContext(includeDeclaration)))
        }

    /** Resolves the type definition; absent, one, or many. */
    public suspend fun typeDefinition(at: DocumentVersion, position: Position): NavigationResult =
        navigate(
            at,
            position,
            features.typeDefinition,
            "type definition",
            Locations.typeDefinitionMapper,
        ) { service, id, offset -> service.typeDefinition(TypeDefinitionParams(id, offset)) }

    /**
     * Prepares a type hierarchy at [position], dropping items that cannot be represented.
     * Subsequent hops go through [supertypes]/[subtypes] about the same item.
     */
    public suspend fun prepareTypeHierarchy(
        at: DocumentVersion,
        position: Position,
    ): List<HierarchyItem> = ask(
        at,
        position,
        features.typeHierarchy,
        "type hierarchy",
    ) { service, id, offset ->
        service.prepareTypeHierarchy(TypeHierarchyPrepareParams(id, offset))
    }.orEmpty().mapNotNull(HierarchyItem::of)

    /** One hop up: the supertypes of [item]. */
    public suspend fun supertypes(item: HierarchyItem): List<HierarchyItem> =
        about(item.type, features.typeHierarchy, "type hierarchy") { service, node ->
            service.typeHierarchySupertypes(TypeHierarchySupertypesParams(node))
        }.orEmpty().mapNotNull(HierarchyItem::of)

    /** One hop down: the subtypes of [item]. */
    public suspend fun subtypes(item: HierarchyItem): List<HierarchyItem> =
        about(item.type, features.typeHierarchy, "type hierarchy") { service, node ->
            service.typeHierarchySubtypes(TypeHierarchySubtypesParams(node))
        }.orEmpty().mapNotNull(HierarchyItem::of)

    /** Prepares a call hierarchy at [position]; see [prepareTypeHierarchy]. */
    public suspend fun prepareCallHierarchy(
        at: DocumentVersion,
        position: Position,
    ): List<HierarchyItem> = ask(
        at,
        position,
        features.callHierarchy,
        "call hierarchy",
    ) { service, id, offset ->
        service.prepareCallHierarchy(CallHierarchyPrepareParams(id, offset))
    }.orEmpty().mapNotNull(HierarchyItem::of)

    /** One hop up: who calls [item], and from where. */
    public suspend fun incomingCalls(item: HierarchyItem): List<HierarchyCall> =
        about(item.call, features.callHierarchy, "call hierarchy") { service, node ->
            service.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(node))
        }.orEmpty().mapNotNull { call ->
            val from = HierarchyItem.of(call?.from) ?: return@mapNotNull null
            // A call whose caller item cannot be represented is dropped whole, and null ranges are
            // removed.
            HierarchyCall(from, call.fromRanges.orEmpty().filterNotNull())
        }

    /** One hop down: what [item] calls, and from where. */
    public suspend fun outgoingCalls(item: HierarchyItem): List<HierarchyCall> =
        about(item.call, features.callHierarchy, "call hierarchy") { service, node ->
            service.callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams(node))
        }.orEmpty().mapNotNull { call ->
            val to = HierarchyItem.of(call?.to) ?: return@mapNotNull null
            // The target is taken from call.to, while fromRanges still locate the calls inside
            // [item].
            HierarchyCall(to, call.fromRanges.orEmpty().filterNotNull())
        }

    /**
     * Computes completions at [position] of [at]; [CompletionAnswer.incomplete] marks lists the
     * server will refine as typing continues.
     */
    public suspend fun completion(
        at: DocumentVersion,
        position: Position,
        context: CompletionContext = CompletionContext(CompletionTriggerKind.Invoked),
    ): CompletionAnswer {
        // Completion counts as supported whenever features.completion is set.
        val answer = ask(
            at,
            position,
            features.completion != null,
            "completion",
        ) { service, id, offset -> service.completion(CompletionParams(id, offset, context)) }
        // A null answer and a plain list are both treated as complete. Only a CompletionList
        // carries the incomplete flag.
        return when {
            answer == null -> CompletionAnswer(at.uri, at.version, emptyList(), false)
            answer.isLeft -> CompletionAnswer(
                at.uri,
                at.version,
                answer.left.orEmpty().filterNotNull(),
                incomplete = false,
            )
            else -> CompletionAnswer(
                at.uri,
                at.version,
                answer.right.items.orEmpty().filterNotNull(),
                answer.right.isIncomplete,
            )
        }
    }

    /**
     * Resolves documentation and additions for a chosen [item] when resolve is supported; a
     * no-op pass-through otherwise.
     */
    public suspend fun resolve(item: CompletionItem): CompletionItem {
        ready()
        // Without resolve support the item is returned unchanged. A null answer also falls back to
        // the original item. No document version is checked.
        if (features.completion?.resolve != true) return item
        return connection.call(options.limits.requestTimeout) { server ->
            server.textDocumentService.resolveCompletionItem(item)
        } ?: item
    }

    /**
     * Computes inline completions at [position] of [at]; [invoked] marks an explicit request,
     * [formatting] is passed on to the server.
     */
    public suspend fun inlineCompletion(
        at: DocumentVersion,
        position: Position,
        invoked: Boolean = false,
        formatting: FormattingOptions? = null,
    ): List<InlineCompletionItem> {
        // Anything other than an explicit request is sent as Automatic.
        val context = InlineCompletionContext(
            if (invoked) InlineCompletionTriggerKind.Invoked else
                InlineCompletionTriggerKind.Automatic,
        )
        // Unlike the other positional requests, this one sends the document version with its
        // identifier.
        val answer = ask(
            at,
            position,
            features.inlineCompletion,
            "inline completion",
        ) { service, id, offset ->
            service.inlineCompletion(
                VersionedInlineCompletionParams(
                    VersionedTextDocumentIdentifier(id.uri, at.version),
                    offset,
                    context,
                    formatting,
                ),
            )
        }
        return when {
            answer == null -> emptyList()
            answer.isLeft -> answer.left.orEmpty().filterNotNull()
            else -> answer.right?.items.orEmpty().filterNotNull()
        }
    }

    /** Requests signature help at [position] of [at]; `null` when the server has none. */
    public suspend fun signatureHelp(
        at: DocumentVersion,
        position: Position,
        context: SignatureHelpContext = SignatureHelpContext(SignatureHelpTriggerKind.Invoked, false),
    ): SignatureHelp? = ask(
        at,
        position,
        features.signatureHelp != null,
        "signature help",
    ) { service, id, offset -> service.signatureHelp(SignatureHelpParams(id, offset, context)) }

    /** Requests hover information at [position] of [at]; `null` when the server has none. */
    public suspend fun hover(at: DocumentVersion, position: Position): Hover? = ask(
        at,
        position,
        features.hover,
        "hover",
    ) { service, id, offset -> service.hover(HoverParams(id, offset)) }

    /** Reads [at]'s document-highlight ranges (same-symbol occurrences). */
    public suspend fun documentHighlight(at: DocumentVersion, position: Position): List<DocumentHighlight> =
        ask(
            at,
            position,
            features.documentHighlight,
            "document highlight",
        ) { service, id, offset -> service.documentHighlight(DocumentHighlightParams(id, offset)) }
            .orEmpty().filterNotNull()

    /**
     * Pulls the diagnostics of [at] from the server; `null` when the server reports them
     * unchanged.
     */
    public suspend fun diagnostics(at: DocumentVersion): List<Diagnostic>? {
        ready()
        if (!pullsDiagnostics) unsupported("diagnostics on request")
        // Diagnostics are stale-checked after the wait, like positional requests.
        val future = documents.dispatch(at, emptyList()) { id ->
            connection.request { server ->
                server.textDocumentService.diagnostic(DocumentDiagnosticParams(id))
            }
        }
        val report = connection.await(future, options.limits.requestTimeout)
        if (!documents.current(at)) throw LanguageServerFailure(
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            "Document changed while its diagnostics were read",
        )
        return when {
            // A null report gives an empty list, while an unchanged report (Right) gives null.
            // Callers must keep these two cases apart.
            report == null -> emptyList()
            report.isLeft -> report.left.items.orEmpty().filterNotNull()
            else -> null // the server reported the diagnostics unchanged
        }
    }

    /**
     * Lists code actions for [range]/[diagnostics] of [at], with disabled actions filtered out.
     * A consumer applies what it picks through [edit].
     */
    public suspend fun codeActions(
        at: DocumentVersion,
        range: Range,
        diagnostics: List<Diagnostic> = emptyList(),
    ): List<Either<Command, CodeAction>> {
        ready()
        if (features.codeActions == null) unsupported("code actions")
        // Both range ends go to dispatch along with the version. Diagnostics pass an empty list
        // because that request has no position.
        val future = documents.dispatch(at, listOf(range.start, range.end)) { id ->
            connection.request { server ->
                server.textDocumentService.codeAction(
                    CodeActionParams(id, range, CodeActionContext(diagnostics)),
                )
            }
        }
        val answer = connection.await(future, options.limits.requestTimeout)
        if (!documents.current(at)) throw LanguageServerFailure(
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            "Document changed while its code actions were listed",
        )
        // Commands are always kept. Code actions are dropped whenever disabled is set.
        return answer.orEmpty().filterNotNull().filter { it.isLeft || it.right.disabled == null }
    }

    /**
     * Applies an action the consumer picked: a command through `workspace/executeCommand`, a code
     * action through its edit and its command, resolving it first when it has no edit and the
     * server supports resolve. Returns the affected document changes.
     */
    public suspend fun edit(action: Either<Command, CodeAction>): List<DocumentEdits>? {
        ready()
        if (action.isLeft) {
            val command = action.left
            return run(command) ?: unsupported("the command ${command.command}")
        }
        // The action is resolved only when it has no edit and the server supports resolve. A null
        // resolve answer falls back to the action as listed.
        val chosen = if (action.right.edit != null) action.right
            else if (features.codeActions?.resolve == true) {
                connection.call(options.limits.requestTimeout) { server ->
                    server.textDocumentService.resolveCodeAction(action.right)
                } ?: action.right
            } else action.right
        val own = chosen.edit?.let(WorkspaceEdits::documents).orEmpty()
        // An unadvertised command of a code action fails as unsupported only when the action has
        // no edit. With an edit, the edit alone is returned.
        val commanded = chosen.command?.let {
            run(it) ?: if (chosen.edit == null) unsupported("the command ${it.command}") else null
        }
        // The action's own edits come first, then those applied while its command ran.
        return own + commanded.orEmpty()
    }

    /**
     * Checks rename at [position] — whether it is possible, and with which placeholder.
     */
    public suspend fun prepareRename(at: DocumentVersion, position: Position): PreparedRename? {
        val rename = features.rename ?: unsupported("rename")
        // Without prepare support, rename is reported as possible with no range and no
        // placeholder, and the server is not asked.
        if (!rename.prepare) return PreparedRename(null, null)
        // Support was already checked through features.rename, hence the literal true.
        val answer = ask(
            at,
            position,
            true,
            "rename check",
        ) { service, id, offset -> service.prepareRename(PrepareRenameParams(id, offset)) }
            ?: return null
        // The answer is a range, a range with a placeholder, or a default-behavior marker. A third
        // form without default behavior yields null.
        return when {
            answer.isFirst -> PreparedRename(answer.first, null)
            answer.isSecond -> PreparedRename(answer.second.range, answer.second.placeholder)
            answer.third.isDefaultBehavior -> PreparedRename(null, null)
            else -> null
        }
    }

    /**
     * Renames the symbol at [position] of [at] to [newName] and returns the plan of the server's
     * edit, or an empty plan when there is none.
     */
    public suspend fun rename(at: DocumentVersion, position: Position, newName: String): WorkspacePlan? {
        val edit = ask(
            at,
            position,
            features.rename != null,
            "rename",
        ) { service, id, offset -> service.rename(RenameParams(id, offset, newName)) }
        // A null edit, or a null plan, becomes WorkspacePlan.EMPTY, so this never returns null.
        return edit?.let(WorkspaceEdits::plan) ?: WorkspacePlan.EMPTY
    }

    /**
     * Invokes [command] through `workspace/executeCommand` when the server advertises it, and
     * returns the document changes the server applied while it ran; [commandLock] keeps
     * invocations from overlapping. `null` when the server does not advertise [command].
     */
    private suspend fun run(command: Command): List<DocumentEdits>? {
        // An unadvertised command returns null before the lock is taken, so callers decide whether
        // that is unsupported.
        if (command.command !in features.commands) return null
        return commandLock.withLock {
            // Collection of edits applied during the command starts here. It is always ended by
            // taken(), including on failure, so the next command starts from an empty collection.
            client.take()
            try {
                connection.call(options.limits.requestTimeout) { server ->
                    server.workspaceService.executeCommand(
                        ExecuteCommandParams(command.command, command.arguments.orEmpty()),
                    )
                }
            } catch (error: Throwable) {
                // The collected edits are discarded on failure, but taking them still ends the
                // collection before the error propagates.
                client.taken()
                throw error
            }
            client.taken().flatMap { WorkspaceEdits.documents(it) }
        }
    }

    /**
     * Waits up to [timeout] until the server reports readiness, allowing [settle] for the report
     * to settle; runs on [Dispatchers.Default].
     */
    public suspend fun awaitReady(timeout: Duration, settle: Duration = Duration.ZERO): Boolean =
        withContext(Dispatchers.Default) { readiness.awaitReadyIn(timeout, settle) }

    /**
     * Reads the virtual document at [uri]; the scheme of [uri] must be one the server supports.
     */
    public suspend fun textDocumentContent(uri: String): String {
        ready()
        // Everything before the first colon is the scheme, so "untitled:Untitled-1" gives
        // "untitled". A URI with no colon is taken whole as its own scheme.
        val scheme = uri.substringBefore(':')
        if (scheme !in features.contentSchemes) unsupported("documents of $scheme:")
        val result = connection.call(options.limits.requestTimeout) { server ->
            server.workspaceService.textDocumentContent(TextDocumentContentParams(uri))
        }
        // A null result or null text fails as REMOTE rather than returning an empty string.
        return result?.text ?: throw LanguageServerFailure(
            LanguageServerFailure.Kind.REMOTE,
            "Language server returned no content for $uri",
        )
    }

    /**
     * Invokes a supported `workspace/executeCommand` [command] with JSON-compatible [arguments].
     */
    public suspend fun executeCommand(
        command: String,
        arguments: List<Any?> = emptyList(),
        timeout: Duration = options.limits.requestTimeout,
    ): Any? {
        ready()
        if (command !in features.commands) unsupported("command $command")
        return connection.call(timeout) { server ->
            server.workspaceService.executeCommand(ExecuteCommandParams(command, arguments))
        }
    }

    /** Sends a caller-shaped notification. */
    public fun notify(method: String, params: Any?) {
        // Readiness is enforced here, so this notify throws outside READY, unlike filesChanged.
        ready()
        connection.notify(method, params)
    }

    /**
     * Sends a request for an extension [method] declared in the session's extensions; fails as
     * unsupported otherwise.
     */
    public suspend fun <R> request(
        method: JsonRpcMethod,
        params: Any?,
        timeout: Duration = options.limits.requestTimeout,
    ): R? {
        ready()
        // Only declared extensions that are requests, not notifications, match by method name.
        val declared = options.extensions.any {
            it.methodName == method.methodName && !it.isNotification
        }
        if (!declared) unsupported("extension ${method.methodName}")
        // The caller's timeout applies, and no document version is involved.
        return connection.await(connection.request(method, params), timeout) as R?
    }

    /**
     * Shared shape of the positional navigation handlers: the answer is transformed into
     * targets and stamped with the document version it was asked for.
     */
    private suspend fun <T> navigate(
        at: DocumentVersion,
        position: Position,
        supported: Boolean,
        operation: String,
        transform: (T) -> List<NavigationTarget>,
        send: (TextDocumentService, TextDocumentIdentifier, Position) -> CompletableFuture<T>,
    ): NavigationResult = NavigationResult(
        at.uri,
        at.version,
        transform(ask(at, position, supported, operation, send)),
    )

    /**
     * Every positional request follows the same order: readiness, then the support check, then a
     * dispatch stamped with [at], then the wait, then a staleness check. An answer that arrives in
     * time but was computed for older text is still rejected as STALE_DOCUMENT.
     */
    private suspend fun <T> ask(
        at: DocumentVersion,
        position: Position,
        supported: Boolean,
        operation: String,
        send: (TextDocumentService, TextDocumentIdentifier, Position) -> CompletableFuture<T>,
    ): T {
        ready()
        if (!supported) unsupported(operation)
        val future = documents.dispatch(at, position) { id, offset ->
            connection.request { server -> send(server.textDocumentService, id, offset) }
        }
        val answer = connection.await(future, options.limits.requestTimeout)
        if (!documents.current(at)) throw LanguageServerFailure(
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            "Document changed while the $operation was resolving",
        )
        return answer
    }

    /** Shared shape of the item-shaped handlers (hierarchy hops): no document version. */
    private suspend fun <I, T> about(
        source: I,
        supported: Boolean,
        operation: String,
        send: (TextDocumentService, I) -> CompletableFuture<T>,
    ): T {
        ready()
        if (!supported) unsupported(operation)
        // A null source fails with IllegalArgumentException after the support check, and no
        // request is sent.
        requireNotNull(source) { "Not an item of a $operation" }
        return connection.call(options.limits.requestTimeout) { server ->
            send(server.textDocumentService, source)
        }
    }

    /**
     * A broken connection throws its own failure first. A session closing or closed on purpose,
     * whose connection the server's exit also ended, and an open connection outside READY fail as
     * CLOSED.
     */
    private fun ready() {
        val phase = status.value.phase
        if (phase != SessionStatus.Phase.CLOSING && phase != SessionStatus.Phase.CLOSED) connection.checkOpen()
        if (status.value.phase != SessionStatus.Phase.READY) throw LanguageServerFailure(
            LanguageServerFailure.Kind.CLOSED,
            "Language-server session is not ready",
        )
    }

    /**
     * Returning Nothing lets callers use this on the right of an elvis.
     */
    private fun unsupported(operation: String): Nothing = throw LanguageServerFailure(
        LanguageServerFailure.Kind.UNSUPPORTED,
        "Language server does not support $operation",
    )

    /** Closes this session; repeated calls converge. */
    public suspend fun close(): Unit = withContext(NonCancellable + Dispatchers.Default) {
        // NonCancellable lets a cancelled caller still complete the shutdown. The lock makes a
        // second concurrent close wait for the first.
        closeLock.withLock {
            // A false result means closing already began elsewhere, so this call only waits for
            // the process to end.
            if (!process.beginClosing()) {
                process.join()
                return@withLock
            }
            try {
                withTimeout(options.limits.shutdownTimeout) { shutdownAndExit() }
            } catch (shutdown: Exception) {
                // TimeoutCancellationException is an Exception, so a shutdown that overruns
                // shutdownTimeout lands here as TIMEOUT. Other non-LanguageServerFailure errors
                // become TRANSPORT.
                val failure = shutdown as? LanguageServerFailure ?: LanguageServerFailure(
                    if (shutdown is TimeoutCancellationException) {
                        LanguageServerFailure.Kind.TIMEOUT
                    } else {
                        LanguageServerFailure.Kind.TRANSPORT
                    },
                    "Language-server shutdown required process termination",
                    shutdown,
                )
                process.failed(failure)
            } finally {
                // The connection is failed as CLOSED, unless the server's exit already ended it.
                connection.fail(LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "Language-server session closed"))
                process.join()
            }
        }
    }

    internal companion object {
        suspend fun launch(owner: CoroutineScope, options: SessionOptions): LanguageServerSession {
            // A cancelled owner starts no process.
            owner.coroutineContext.ensureActive()
            // Caller collections are copied before anything starts, so later changes by the caller
            // never reach the running session.
            val setup = snapshot(options)
            val process = ServerProcess.start(
                owner,
                setup.command,
                setup.limits.retainedOutputCharacters,
            )
            val client = SessionClient(setup, process::append)
            // If building the connection fails, nothing owns the process yet, so it is discarded
            // here. On success, own hands it to the connection.
            val connection = try {
                RpcConnection(
                    process.scope,
                    process.stdout,
                    process.stdin,
                    client,
                    setup,
                ).also(process::own)
            } catch (error: Throwable) {
                ServerProcess.discard(process)
                throw error
            }
            try {
                connection.start()
                // The handshake runs on the default dispatcher, not on the owner's.
                val features = withContext(Dispatchers.Default) { Handshake.run(connection, setup) }
                // A connection that broke during initialization fails the launch even while
                // the process still runs.
                connection.checkOpen()
                // A handshake can complete while the process has already left its ready state.
                // That case fails as CLOSED.
                if (!process.ready()) throw LanguageServerFailure(
                    LanguageServerFailure.Kind.CLOSED,
                    "Language-server initialization was interrupted",
                )
                return LanguageServerSession(process, connection, client, features, setup)
            } catch (error: Exception) {
                // Anything that is not already a LanguageServerFailure, or is the transport ending
                // under the handshake (a server that exits at once), is wrapped as INITIALIZE.
                val failure = (error as? LanguageServerFailure)
                    ?.takeIf { it.kind != LanguageServerFailure.Kind.TRANSPORT } ?: LanguageServerFailure(
                    LanguageServerFailure.Kind.INITIALIZE,
                    "Could not initialize the language server",
                    error,
                )
                // NonCancellable lets the cleanup finish even when launch itself was cancelled.
                // The connection is failed only when process.failed(failure) returns true.
                withContext(NonCancellable) {
                    if (process.failed(failure)) connection.fail(failure)
                    process.join()
                }
                // Cancellation is rethrown unchanged, after the cleanup and without the output
                // tail. Any other exception was wrapped as INITIALIZE above.
                if (error is CancellationException) throw error
                // The last non-blank line of the server's output is appended to the failure,
                // bounded to 300 characters.
                val tail = process.log.value
                    .lineSequence().lastOrNull { it.isNotBlank() }?.trim()?.take(300)
                // The tail is appended only when the message does not already contain it. For
                // example, "Could not initialize the language server" with the tail "bad flag"
                // becomes "Could not initialize the language server: bad flag". The cause keeps
                // the original cause, or the failure itself when it has none.
                throw if (tail != null && tail !in failure.message.orEmpty()) {
                    LanguageServerFailure(
                        failure.kind,
                        "${failure.message}: $tail",
                        cause = failure.cause ?: failure,
                        code = failure.code,
                    )
                } else {
                    failure
                }
            }
        }

        /**
         * Argument, environment and extension lists are copied, folders are rebuilt, and settings
         * are deep-copied.
         */
        private fun snapshot(options: SessionOptions) = options.copy(
            command = options.command.copy(
                arguments = options.command.arguments.toList(),
                environment = options.command.environment.toMap(),
            ),
            folders = options.folders.map { WorkspaceFolder(it.uri, it.name) },
            settings = options.settings.mapValues { deepCopy(it.value) },
            extensions = options.extensions.toList(),
        )

        /** Copies nested maps and lists so the session does not share them with the caller. */
        private fun deepCopy(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associate { (key, nested) -> key to deepCopy(nested) }
            is List<*> -> value.map(::deepCopy)
            else -> value
        }
    }
}

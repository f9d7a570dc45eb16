package com.altatix.languageserver

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Answers what the server may ask of the user. A session has no user: prompts go
 * unanswered, configuration is answered from settings, and an edit is accepted only
 * while edits are being taken.
 */
internal class SessionClient(
    private val options: SessionOptions,
    private val log: (String) -> Unit
) : LanguageClient {

    /**
     * Work in progress, by progress token or by the STATUS and IMPORT keys; a value may be empty
     * when no title was given.
     */
    private val working = ConcurrentHashMap<String, String>()

    /**
     * A reported error or a build it could not fully import, kept rather than
     * cleared when work ends, so readiness still shows why it is idle.
     */
    @Volatile
    private var problem: String? = null

    private val buildImport = BuildImport()

    private val mutableReadiness = MutableStateFlow(Readiness.IDLE)

    /** Whether the server is working on the workspace, on what, and any problem it reported. */
    val readiness: StateFlow<Readiness> = mutableReadiness.asStateFlow()

    private val mutablePublished = MutableSharedFlow<DocumentDiagnostics>(
        extraBufferCapacity = PUBLISHED_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * What was just said, without waiting on a poll.
     *
     * Buffered, dropping the oldest when full, rather than conflated: two files published in turn
     * are two documents and both reach a waiter.
     */
    val published: SharedFlow<DocumentDiagnostics> = mutablePublished.asSharedFlow()

    private val latest = ConcurrentHashMap<String, DocumentDiagnostics>()

    /** Which documents' last diagnostics are recorded; none by default. */
    @Volatile
    var keeps: (String) -> Boolean = { false }

    /**
     * Null while edits are refused; a queue while they are being taken.
     */
    private val taking = AtomicReference<ConcurrentLinkedQueue<WorkspaceEdit>?>(null)

    /**
     * The `textDocument/diagnostic` registrations the server is holding open, by registration id.
     * Pull diagnostics are available while any registration is live.
     */
    private val pullRegistrations: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether the server has registered a document diagnostic provider. */
    val pullRegistered: Boolean get() = pullRegistrations.isNotEmpty()

    /**
     * Only diagnostic registrations are tracked; a repeated id is held once.
     */
    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> {
        for (registration in params.registrations.orEmpty()) {
            if (registration.method == PULL_DIAGNOSTICS) pullRegistrations.add(registration.id)
        }
        return CompletableFuture.completedFuture(null)
    }

    /**
     * Pull diagnostics stop being offered once the last id is removed.
     */
    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> {
        for (unregisteration in params.unregisterations.orEmpty()) {
            if (unregisteration.method == PULL_DIAGNOSTICS) pullRegistrations.remove(unregisteration.id)
        }
        return CompletableFuture.completedFuture(null)
    }

    override fun telemetryEvent(value: Any?) {}

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        // A missing list counts as empty, and null entries are dropped.
        val said = DocumentDiagnostics(diagnostics.uri, diagnostics.version, diagnostics.diagnostics.orEmpty().filterNotNull())
        // Overwritten on every publish, so an empty list records that the document is now clean.
        if (keeps(said.uri)) latest[said.uri] = said
        // Never suspends the caller. With DROP_OLDEST it always succeeds, and with no collector
        // the value is simply discarded.
        mutablePublished.tryEmit(said)
    }

    /** What the server last published for a document, if [keeps] wanted it recorded. */
    fun lastPublished(uri: String): DocumentDiagnostics? = latest[uri]

    /** Drop what was recorded for a file, when [keeps] no longer wants it. */
    fun forget(uri: String) {
        latest.remove(uri)
    }

    /** Start accepting the edits the server applies, holding them until [taken]. */
    fun take() {
        // Replaces any queue not yet taken, dropping the edits it held.
        taking.set(ConcurrentLinkedQueue())
    }

    /** What was held since [take], no longer accepting anything further. */
    fun taken(): List<WorkspaceEdit> = taking.getAndSet(null)?.toList().orEmpty()

    override fun showMessage(messageParams: MessageParams) {
        log(messageParams.message + "\n")
    }

    override fun logMessage(message: MessageParams) {
        log(message.message + "\n")
    }

    /**
     * Null means no action was chosen.
     */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
        CompletableFuture.completedFuture(null)

    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
        // Read once so the check and the add use the same queue.
        val ticket = taking.get()
        return if (ticket != null && params.edit != null) {
            ticket.add(params.edit)
            CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(true))
        } else {
            CompletableFuture.completedFuture(
                ApplyWorkspaceEditResponse(false).also {
                    it.failureReason = "This client applies an edit only for a fix its user chose"
                }
            )
        }
    }

    /**
     * False tells the server nothing was shown.
     */
    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult> =
        CompletableFuture.completedFuture(ShowDocumentResult(false))

    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
        CompletableFuture.completedFuture(options.folders)

    /**
     * One answer per item, in the same order; a section that does not resolve answers null.
     */
    override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
        CompletableFuture.completedFuture(
            params.items.map { item -> section(item.section) }
        )

    /** The settings under a dotted section name, or all of them for none. */
    private fun section(name: String?): Any? =
        if (name.isNullOrEmpty()) options.settings
        else name.split('.').fold<String, Any?>(options.settings) { node, key -> (node as? Map<*, *>)?.get(key) }

    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> =
        CompletableFuture.completedFuture(null)

    override fun notifyProgress(params: ProgressParams) {
        // Tokens may be strings or numbers; both become string keys.
        val token = params.token?.get()?.toString() ?: return
        val progress = params.value?.takeIf { it.isLeft }?.left as? WorkDoneProgressNotification ?: return
        // A report notification changes nothing, so readiness is not republished.
        when (progress) {
            is WorkDoneProgressBegin -> working[token] = progress.title.orEmpty()
            is WorkDoneProgressEnd -> working.remove(token)
            else -> return
        }
        publish()
    }

    /**
     * The status this server reports its startup with: `Starting` is work in progress, `Started`,
     * `ServiceReady` and `Error` end it, and a `"WARNING"` project status records a partial import.
     */
    @JsonNotification("language/status")
    fun languageStatus(report: StatusReport) {
        // A report without a type is ignored and readiness is left as it was.
        when (report.type ?: return) {
            "Starting" -> working[STATUS] = report.message?.let(::task).orEmpty()
            "Started", "ServiceReady" -> working.remove(STATUS)
            "ProjectStatus" -> problem = PROJECT_WARNING.takeIf { report.message == "WARNING" }
            "Error" -> {
                working.remove(STATUS)
                // An error with a blank message still records a problem.
                problem = report.message?.takeIf(String::isNotBlank) ?: PROJECT_WARNING
            }
            else -> return
        }
        publish()
    }

    /** The build log an import reports, from which a failure is read. */
    @JsonNotification("intellij/importLog")
    fun importLog(params: Any?) {
        buildImport.log(params)
    }

    /** A build import's phase: work while in progress, a problem when it fails. */
    @JsonNotification("intellij/workspaceImportState")
    fun workspaceImportState(params: Any?) {
        val phase = LooseParams.string(params, "phase") ?: return
        when (phase) {
            "IN_PROGRESS" -> {
                working[IMPORT] = LooseParams.string(params, "message")?.takeIf(String::isNotBlank) ?: "Importing the build"
                publish()
                return
            }
            "FINISHED" -> {
                working.remove(IMPORT)
                // A finished import can still carry a failure read from the import log; otherwise
                // the problem is cleared.
                problem = buildImport.failure(params)
                publish()
                return
            }
            "FAILED", "CANCELLED" -> {
                working.remove(IMPORT)
                // A failed or cancelled import always leaves a problem, falling back from the log
                // to the message to the stock warning.
                problem = buildImport.failure(params)
                    ?: LooseParams.string(params, "message")?.takeIf(String::isNotBlank)
                    ?: PROJECT_WARNING
                publish()
                return
            }
            else -> return
        }
    }

    // Accepted and ignored.
    @Suppress("UNUSED_PARAMETER")
    @JsonNotification("intellij/ready-for-test")
    fun readyForTest(params: Any?) = Unit

    private fun publish() {
        // Any in-progress entry may be shown; with several, which one comes first is up to the
        // map. A blank title still counts as working but shows no task.
        val task = working.values.firstOrNull()
        mutableReadiness.value =
            if (task != null) Readiness(true, task.takeIf(String::isNotBlank), problem)
            else Readiness(false, problem = problem)
    }

    /**
     * Turns a status message into a task label, for example "50% Starting - Importing projects..."
     * into "Importing projects (50%)": a leading percentage is lifted out, only the text after the
     * last " - " is kept, and trailing dots or an ellipsis are trimmed.
     */
    private fun task(message: String): String {
        val percent = PERCENT.find(message)?.groupValues?.get(1)
        val name = message.replace(PERCENT, "").substringAfterLast(" - ").trim().trimEnd('.', '…')
        return if (percent == null) name else "$name ($percent%)"
    }

    private companion object {
        /**
         * Keys in the working map, named after the notification that sets them.
         */
        const val STATUS = "language/status"
        const val IMPORT = "intellij/workspaceImportState"
        const val PROJECT_WARNING = "The build was not imported whole: what the server could not resolve is shown on the build file."
        const val PULL_DIAGNOSTICS = "textDocument/diagnostic"
        const val PUBLISHED_BUFFER = 256
        /**
         * Matches only a percentage at the very start, up to three digits.
         */
        val PERCENT = Regex("""^\s*(\d{1,3})%\s*""")
    }
}

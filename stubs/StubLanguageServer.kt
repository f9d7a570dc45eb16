/*
 * A stand-in language server for the tests, for what no language server served here offers: inline
 * completion, a diagnostic provider registered after start-up, readiness told through
 * `language/status` and a build import, and virtual documents through
 * `workspace/textDocumentContent`. It speaks LSP over stdio, like any server a session starts.
 */
package stubs

import com.altatix.languageserver.TextEdits
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionList
import org.eclipse.lsp4j.InlineCompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.RelatedFullDocumentDiagnosticReport
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentContentRegistrationOptions
import org.eclipse.lsp4j.TextDocumentContentParams
import org.eclipse.lsp4j.TextDocumentContentResult
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** The build files whose presence makes the workspace's import succeed. */
private val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")

private val WORD = Regex("""\w+""")

class StubLanguageServer : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
    private lateinit var client: LanguageClient
    private lateinit var notify: (String, Any) -> Unit
    private lateinit var folder: Path
    private val texts = ConcurrentHashMap<String, String>()

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        folder = Path.of(URI(params.workspaceFolders.first().uri))
        val capabilities = ServerCapabilities().apply {
            setTextDocumentSync(TextDocumentSyncOptions().apply {
                openClose = true
                change = TextDocumentSyncKind.Incremental
            })
            setInlineCompletionProvider(true)
            workspace = WorkspaceServerCapabilities().apply { textDocumentContent = TextDocumentContentRegistrationOptions(listOf("stub")) }
        }
        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    /** Imports the workspace's build, as a server for a build tool does, then offers diagnostics. */
    override fun initialized(params: InitializedParams) {
        thread { import() }
    }

    private fun import() {
        notify("language/status", mapOf("type" to "Starting", "message" to "50% Starting - Importing projects..."))
        notify("intellij/workspaceImportState", mapOf("phase" to "IN_PROGRESS", "message" to "Importing $folder"))
        // The time a build tool takes to read the build.
        Thread.sleep(300)
        val build = BUILD_FILES.map(folder::resolve).firstOrNull { it.exists() }
        val log = if (build != null) {
            "> Configure project :\nRead ${build.fileName}\n\nBUILD SUCCESSFUL\n"
        } else {
            "\nFAILURE: Build failed with an exception.\n\n* What went wrong:\nNo build file (${BUILD_FILES.first()}) in $folder.\n\n* Try:\n> Add a build file.\n"
        }
        notify("intellij/importLog", mapOf("started" to true, "message" to "Loading $folder\n"))
        notify("intellij/importLog", mapOf("message" to log))
        val status = if (build != null) "SUCCESS" else "FAILED"
        notify(
            "intellij/workspaceImportState",
            mapOf("phase" to "FINISHED", "folders" to listOf(mapOf("uri" to folder.toUri().toString(), "status" to status, "tool" to "gradle"))),
        )
        notify("language/status", mapOf("type" to "ServiceReady", "message" to "ServiceReady"))
        client.registerCapability(RegistrationParams(listOf(Registration("stub-diagnostics", "textDocument/diagnostic"))))
    }

    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)

    // This server exits with code 0 whether or not shutdown came first, whereas the LSP
    // specification asks for exit code 1 when no shutdown request was received.
    override fun exit() {
        exitProcess(0)
    }

    override fun getTextDocumentService() = this

    override fun getWorkspaceService() = this

    override fun didOpen(params: DidOpenTextDocumentParams) {
        texts[params.textDocument.uri] = params.textDocument.text
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        texts.compute(params.textDocument.uri) { _, text ->
            params.contentChanges.fold(text.orEmpty()) { current, change ->
                if (change.range == null) change.text else TextEdits.apply(current, listOf(TextEdit(change.range, change.text)))
            }
        }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        texts.remove(params.textDocument.uri)
    }

    override fun didSave(params: DidSaveTextDocumentParams) = Unit

    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = Unit

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = Unit

    /** A warning on each TODO of the document's current text. */
    override fun diagnostic(params: DocumentDiagnosticParams): CompletableFuture<DocumentDiagnosticReport> {
        val lines = texts[params.textDocument.uri].orEmpty().lines()
        val found = lines.flatMapIndexed { line, text ->
            Regex("TODO").findAll(text).map {
                val range = Range(Position(line, it.range.first), Position(line, it.range.last + 1))
                Diagnostic(range, "TODO: ${text.substring(it.range.last + 1).trim()}", DiagnosticSeverity.Warning, "stub")
            }.toList()
        }
        return CompletableFuture.completedFuture(DocumentDiagnosticReport(RelatedFullDocumentDiagnosticReport(found)))
    }

    /** The rest of the longest other word of the document that starts with the word being typed. */
    override fun inlineCompletion(
        params: InlineCompletionParams,
    ): CompletableFuture<Either<List<InlineCompletionItem>, InlineCompletionList>> {
        val text = texts[params.textDocument.uri].orEmpty()
        val typed = text.lines()[params.position.line].take(params.position.character).takeLastWhile { it.isLetterOrDigit() || it == '_' }
        val longest = WORD.findAll(text).map { it.value }.filter { it.startsWith(typed) && it != typed }.maxByOrNull { it.length }
        val items = listOfNotNull(longest?.let { InlineCompletionItem(Either.forLeft(it.removePrefix(typed))) })
        return CompletableFuture.completedFuture(Either.forLeft(items))
    }

    /** For `stub:<path>`, the text of that file under the workspace folder. */
    override fun textDocumentContent(params: TextDocumentContentParams): CompletableFuture<TextDocumentContentResult> {
        val file = folder.resolve(params.uri.removePrefix("stub:"))
        if (!Files.isRegularFile(file)) {
            val error = ResponseError(ResponseErrorCode.InvalidParams, "No file ${params.uri}", null)
            return CompletableFuture.failedFuture(ResponseErrorException(error))
        }
        return CompletableFuture.completedFuture(TextDocumentContentResult(file.readText()))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubLanguageServer()
            val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
            server.connect(launcher.remoteProxy)
            server.notify = launcher.remoteEndpoint::notify
            launcher.startListening().get()
            exitProcess(0)
        }
    }
}

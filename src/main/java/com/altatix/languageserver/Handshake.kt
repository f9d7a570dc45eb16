/*
 * Performs the Language Server Protocol initialize handshake over an RpcConnection and returns
 * what the server reported it supports. run sends an initialize request built by parameters, waits
 * at most the configured initialize timeout, and turns the reply's capabilities into
 * ServerFeatures. It rejects any position encoding other than utf-16 before anything else is sent.
 * Only after that check does it send the initialized notification and the session settings, then
 * flush. parameters builds a fixed capability tree; the only inputs that vary are the workspace
 * folders, the initialization options and the current process id.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.CallHierarchyCapabilities
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemInsertTextModeSupportCapabilities
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionItemKindCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.GeneralClientCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlineCompletionCapabilities
import org.eclipse.lsp4j.InsertTextMode
import org.eclipse.lsp4j.ParameterInformationCapabilities
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentCapabilities
import org.eclipse.lsp4j.TypeDefinitionCapabilities
import org.eclipse.lsp4j.TypeHierarchyCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities

/**
 * Holds no per-session state, only the constant lists at the bottom, so each session shares the
 * same object.
 */
internal object Handshake {
    /**
     * Any thrown LanguageServerFailure aborts run before initialized is sent, so the server never
     * sees a half-finished handshake from this client.
     */
    suspend fun run(connection: RpcConnection, options: SessionOptions): ServerFeatures {
        // A null result from call is treated as a failed initialize and reported with
        // Kind.INITIALIZE instead of continuing with missing capabilities.
        val result = connection.call(options.limits.initializeTimeout) {
            it.initialize(parameters(options))
        } ?: throw LanguageServerFailure(
            LanguageServerFailure.Kind.INITIALIZE,
            "Language server returned no initialization result",
        )
        val features = ServerFeatures.from(result.capabilities)
        // The client offers only utf-16 (see general.positionEncodings below), so any other choice
        // is fatal. For example, a server that answers utf-8 makes run throw UNSUPPORTED, because
        // positions would otherwise be counted in different units on each side.
        if (features.positionEncoding != "utf-16") {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.UNSUPPORTED,
                "Language server selected unsupported position encoding: ${features.positionEncoding}",
            )
        }
        // The LSP requires initialized to follow the initialize response. The settings are pushed
        // right after it so the server has its configuration before any later traffic.
        connection.notify { it.initialized(InitializedParams()) }
        connection.notify { it.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(options.settings)) }
        // Flushing here ensures both notifications are written before the caller's first message.
        connection.flush()
        return features
    }

    private fun parameters(options: SessionOptions): InitializeParams = InitializeParams().apply {
        // The LSP lets a server use processId to notice when its client process has gone away.
        processId = ProcessHandle.current().pid().toInt()
        clientInfo = ClientInfo("wtfcode")
        workspaceFolders = options.folders
        // rootUri mirrors the first workspace folder for servers that read only the older field.
        // With no folders it stays null.
        rootUri = options.folders.firstOrNull()?.uri
        initializationOptions = options.initializationOptions
        capabilities = ClientCapabilities().apply {
            // This list must agree with the encoding check in run. Adding a value here without
            // relaxing that check would let the server pick an encoding that run then rejects.
            general = GeneralClientCapabilities().apply { positionEncodings = listOf("utf-16") }
            window = WindowClientCapabilities().apply { workDoneProgress = true }
            textDocument = TextDocumentClientCapabilities().apply {
                definition = DefinitionCapabilities().apply {
                    dynamicRegistration = false
                    linkSupport = true
                }
                implementation = ImplementationCapabilities().apply {
                    dynamicRegistration = false
                    linkSupport = true
                }
                references = ReferencesCapabilities().apply { dynamicRegistration = false }
                typeDefinition = TypeDefinitionCapabilities().apply {
                    dynamicRegistration = false
                    linkSupport = true
                }
                typeHierarchy = TypeHierarchyCapabilities(false)
                callHierarchy = CallHierarchyCapabilities(false)
                synchronization = SynchronizationCapabilities().apply { dynamicRegistration = false }
                completion = CompletionCapabilities().apply {
                    dynamicRegistration = false
                    contextSupport = true
                    insertTextMode = InsertTextMode.AdjustIndentation
                    // entries advertises every kind the enum defines, so the server need not fall
                    // back to a reduced set.
                    completionItemKind = CompletionItemKindCapabilities(CompletionItemKind.entries)
                    completionItem = CompletionItemCapabilities().apply {
                        snippetSupport = true
                        insertReplaceSupport = true
                        labelDetailsSupport = true
                        deprecatedSupport = true
                        preselectSupport = true
                        tagSupport = CompletionItemTagSupportCapabilities(listOf(CompletionItemTag.Deprecated))
                        // DOCUMENTATION lists markdown first, which tells the server that markdown
                        // is preferred over plaintext.
                        documentationFormat = DOCUMENTATION
                        insertTextModeSupport = CompletionItemInsertTextModeSupportCapabilities(
                            listOf(InsertTextMode.AsIs, InsertTextMode.AdjustIndentation),
                        )
                        // These properties may be left out of the initial completion list and
                        // filled in later through a completionItem/resolve request.
                        resolveSupport = CompletionItemResolveSupportCapabilities(
                            listOf("documentation", "detail", "additionalTextEdits"),
                        )
                    }
                }
                signatureHelp = SignatureHelpCapabilities().apply {
                    dynamicRegistration = false
                    contextSupport = true
                    // The same DOCUMENTATION preference applies to signature docs. The true
                    // argument below allows parameter labels to be sent as offset pairs.
                    signatureInformation = SignatureInformationCapabilities(DOCUMENTATION).apply {
                        parameterInformation = ParameterInformationCapabilities(true)
                        activeParameterSupport = true
                    }
                }
                // The false argument turns off dynamic registration for hover.
                hover = HoverCapabilities(DOCUMENTATION, false)
                documentHighlight = DocumentHighlightCapabilities(false)
                inlineCompletion = InlineCompletionCapabilities(false)
                rename = RenameCapabilities().apply {
                    dynamicRegistration = false
                    prepareSupport = true
                    // When prepareRename answers with a default-behavior result, the client
                    // chooses the identifier under the cursor as the range to rename.
                    prepareSupportDefaultBehavior = PrepareSupportDefaultBehavior.Identifier
                }
                publishDiagnostics = PublishDiagnosticsCapabilities().apply {
                    versionSupport = true
                    relatedInformation = false
                    dataSupport = true
                    // Only the Unnecessary and Deprecated tags are offered, matching both values a
                    // diagnostic tag can take in the LSP.
                    setTagSupport(DiagnosticsTagSupport(listOf(DiagnosticTag.Unnecessary, DiagnosticTag.Deprecated)))
                }
                diagnostic = DiagnosticCapabilities().apply {
                    dynamicRegistration = false
                    relatedDocumentSupport = false
                }
                codeAction = CodeActionCapabilities().apply {
                    dynamicRegistration = false
                    isPreferredSupport = true
                    disabledSupport = true
                    dataSupport = true
                    // Only the edit property of a code action may be deferred and fetched later
                    // through codeAction/resolve.
                    resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
                    codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(
                        CodeActionKindCapabilities(ACTION_KINDS),
                    )
                }
            }
            workspace = WorkspaceClientCapabilities().apply {
                configuration = true
                workspaceFolders = true
                applyEdit = true
                workspaceEdit = WorkspaceEditCapabilities().apply {
                    documentChanges = true
                    // Lets workspace edits create, rename and delete files, not only change text.
                    resourceOperations = listOf("create", "rename", "delete")
                    // Transactional means a workspace edit is applied entirely or not at all.
                    failureHandling = "transactional"
                }
                textDocumentContent = TextDocumentContentCapabilities(false)
                // Unlike the other capabilities here, this one allows dynamic registration, so the
                // server may register its own file watchers after startup.
                didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true)
            }
        }
    }

    /**
     * LSP code action kinds are hierarchical with dots, so a server kind such as
     * refactor.extract.function still falls under refactor.extract.
     */
    private val ACTION_KINDS = listOf(
        "quickfix",
        "refactor",
        "refactor.extract",
        "refactor.inline",
        "refactor.rewrite",
        "source",
        "source.organizeImports",
        "source.fixAll",
    )
    /**
     * Order expresses preference: markdown first, with plaintext as the fallback.
     */
    private val DOCUMENTATION = listOf("markdown", "plaintext")
}

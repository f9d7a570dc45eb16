/*
 * Turns an LSP4J ServerCapabilities into a flat ServerFeatures value by collapsing each
 * capability's boolean-or-options form into booleans, string sets or small feature objects. The
 * text document sync setting is read once, and both the change kind and the open/close flag are
 * derived from it. Every other field is read on its own. Absent lists become empty sets, and
 * absent providers become false or null.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A snapshot of what the connected server advertised in its initialize response. */
data class ServerFeatures(
    val definition: Boolean,
    val implementation: Boolean,
    val references: Boolean,
    val synchronization: TextDocumentSyncKind,
    val openClose: Boolean,
    /** From the initialize response. */
    val commands: Set<String>,
    val positionEncoding: String,
    /** URI schemes from the initialize response (workspace.textDocumentContent). */
    val contentSchemes: Set<String>,
    val completion: CompletionFeature? = null,
    val signatureHelp: SignatureHelpFeature? = null,
    val hover: Boolean = false,
    val documentHighlight: Boolean = false,
    val pullDiagnostics: Boolean = false,
    val codeActions: CodeActionFeature? = null,
    val rename: RenameFeature? = null,
    val inlineCompletion: Boolean = false,
    val typeDefinition: Boolean = false,
    val typeHierarchy: Boolean = false,
    val callHierarchy: Boolean = false,
) {
    companion object {
        /**
         * Builds the snapshot straight from the capabilities. It keeps no state, so calling it
         * again on the same input gives an equal value.
         */
        fun from(capabilities: ServerCapabilities): ServerFeatures {
            val sync = capabilities.textDocumentSync
            // The left form is a bare sync kind, and the right form is an options object whose
            // change field may be null, which maps to None. For example, Left(Full) gives Full,
            // and Right(options with change unset) gives None.
            val kind = when {
                sync?.isLeft == true ->
                    sync.left
                sync != null ->
                    sync.right?.change ?: TextDocumentSyncKind.None
                else -> TextDocumentSyncKind.None
            }
            return ServerFeatures(
                definition = enabled(capabilities.definitionProvider),
                implementation = enabled(capabilities.implementationProvider),
                references = enabled(capabilities.referencesProvider),
                synchronization = kind,
                openClose = when {
                    // The bare-kind form carries no open/close flag, so any kind other than None
                    // counts as opening and closing. For example, Left(Incremental) gives true,
                    // and Left(None) gives false.
                    sync?.isLeft == true -> kind != TextDocumentSyncKind.None
                    // In the options form, only an explicit true counts, so an unset openClose
                    // gives false.
                    sync != null -> sync.right?.openClose == true
                    else -> false
                },
                commands = capabilities.executeCommandProvider?.commands?.toSet() ?: emptySet(),
                // No declaration implies the LSP default, "utf-16".
                positionEncoding = capabilities.positionEncoding ?: "utf-16",
                contentSchemes = capabilities.workspace?.textDocumentContent?.schemes?.toSet() ?: emptySet(),
                completion = capabilities.completionProvider?.let {
                    // The feature object exists whenever the provider is present. A missing
                    // trigger list becomes an empty set, and an unset resolveProvider becomes
                    // false.
                    CompletionFeature(
                        it.triggerCharacters?.toSet() ?: emptySet(),
                        it.resolveProvider == true,
                    )
                },
                signatureHelp = capabilities.signatureHelpProvider?.let {
                    // As with completion, presence of the provider alone creates the feature. Each
                    // missing character list becomes an empty set.
                    SignatureHelpFeature(
                        it.triggerCharacters?.toSet() ?: emptySet(),
                        it.retriggerCharacters?.toSet() ?: emptySet(),
                    )
                },
                hover = enabled(capabilities.hoverProvider),
                documentHighlight = enabled(capabilities.documentHighlightProvider),
                pullDiagnostics = capabilities.diagnosticProvider != null,
                codeActions = capabilities.codeActionProvider?.takeIf { enabled(it) }?.let { p ->
                    CodeActionFeature(p.isRight && p.right.resolveProvider == true)
                },
                rename = capabilities.renameProvider?.takeIf { enabled(it) }?.let { p ->
                    RenameFeature(p.isRight && p.right.prepareProvider == true)
                },
                inlineCompletion = enabled(capabilities.inlineCompletionProvider),
                typeDefinition = enabled(capabilities.typeDefinitionProvider),
                typeHierarchy = enabled(capabilities.typeHierarchyProvider),
                callHierarchy = enabled(capabilities.callHierarchyProvider),
            )
        }

        // Two-variant capability: true/false boolean or registration-options object.
        private fun enabled(value: Either<Boolean, *>?): Boolean =
            value != null && (value.isRight || value.left == true)
    }
}

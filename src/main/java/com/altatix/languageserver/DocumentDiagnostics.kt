package com.altatix.languageserver

import org.eclipse.lsp4j.Diagnostic

/** Current diagnostics for one document. */
data class DocumentDiagnostics(
    val uri: String,
    val version: Int?,
    val diagnostics: List<Diagnostic>
)

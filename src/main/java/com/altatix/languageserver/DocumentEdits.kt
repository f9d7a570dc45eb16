package com.altatix.languageserver

import org.eclipse.lsp4j.TextEdit

/** Edits to one text document. */
data class DocumentEdits(
    val uri: String,
    val edits: List<TextEdit>
) : WorkspaceStep

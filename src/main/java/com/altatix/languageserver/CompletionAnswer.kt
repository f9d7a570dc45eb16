/*
 * Completion items for one document version, plus an incompleteness flag.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.CompletionItem

data class CompletionAnswer(
    val uri: String,
    val version: Int,
    val items: List<CompletionItem>,
    val incomplete: Boolean
)

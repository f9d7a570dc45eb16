/*
 * Holds a target uri with full and selection ranges; originRange defaults to null.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

data class NavigationTarget(
    val uri: String,
    val range: Range,
    val selectionRange: Range,
    val originRange: Range? = null,
)

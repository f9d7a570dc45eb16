/*
 * Carries an optional LSP4J Range together with an optional placeholder string.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

data class PreparedRename(val range: Range?, val placeholder: String?)

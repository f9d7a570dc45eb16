package com.altatix.languageserver

/**
 * Identity of one opened document.
 *
 * @property uri LSP document URI.
 * @property version Current LSP document version.
 */
class DocumentVersion internal constructor(internal val document: SourceDocument) {
    /**
     * Both values read through to the document on each access, so they follow later edits.
     */
    val uri: String get() = document.uri

    val version: Int get() = document.version
}

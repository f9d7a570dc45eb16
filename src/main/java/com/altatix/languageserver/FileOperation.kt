/*
 * Models file create, rename and delete steps as data-only values; each records target URIs and
 * boolean flags governing overwrite and existence cases.
 */
package com.altatix.languageserver

/**
 * Being sealed, a `when` over its subtypes can be exhaustive without an else branch.
 */
sealed interface FileOperation : WorkspaceStep {
    data class Create(
        val uri: String,
        val overwrite: Boolean,
        val ignoreIfExists: Boolean,
    ) : FileOperation

    data class Rename(
        val oldUri: String,
        val newUri: String,
        val overwrite: Boolean,
        val ignoreIfExists: Boolean,
    ) : FileOperation

    data class Delete(val uri: String, val recursive: Boolean, val ignoreIfNotExists: Boolean) : FileOperation
}

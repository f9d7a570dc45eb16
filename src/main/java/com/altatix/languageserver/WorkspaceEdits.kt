package com.altatix.languageserver

import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.SnippetTextEdit
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Unpacks the two shapes a workspace edit can arrive in. A server may send `documentChanges` or `changes`,
 * and both mean the same thing, so they are read in the same stages rather than asked of the caller. */
object WorkspaceEdits {

  /** Every document edit the [edit] carries, without regard for which shape it arrived in. Fails when the
   * edit also creates, renames or deletes a file. That case is the caller's to handle, through [plan]. */
  fun documents(edit: WorkspaceEdit): List<DocumentEdits> {
    val plan = plan(edit)
    // The whole plan is built first, so an unknown file operation fails as PROTOCOL before this
    // check can report UNSUPPORTED.
    if (plan.files.isNotEmpty()) {
      throw LanguageServerFailure(
        LanguageServerFailure.Kind.UNSUPPORTED, "The edit creates, renames or deletes a file")
    }
    return plan.documents
  }

  /** The edits as a whole plan, file operations included, kept in the order the server gave them. */
  fun plan(edit: WorkspaceEdit): WorkspacePlan {
    // When documentChanges is present, the changes map is ignored even if it was sent too. A null
    // edit list in the map counts as no edits.
    val steps: List<WorkspaceStep> =
      when (val changes = edit.documentChanges) {
        // Only the `changes` map was sent; documents without edits are dropped.
        null -> edit.changes.orEmpty().map { (uri, edits) -> DocumentEdits(uri, edits.orEmpty()) }.filter { it.edits.isNotEmpty() }
        else -> changes.mapNotNull { if (it.isLeft) document(it.left) else file(it.right) }
      }
    return WorkspacePlan(steps)
  }

  /** A [TextDocumentEdit] down to its text, or null when it has no edits. The versioned document id is
   * dropped, so applying the edit does not depend on the version the client remembered. */
  private fun document(change: TextDocumentEdit): DocumentEdits? {
    // A null edit list is read as empty, so the step is dropped rather than failing.
    val edits = change.edits.orEmpty().map { text(it) }
    // Dropping a document with no edits here matches the filter on the changes map, so both shapes
    // give the same steps.
    return if (edits.isEmpty()) {
      null
    } else {
      DocumentEdits(change.textDocument.uri, edits)
    }
  }

  /** The two kinds of text edit flatten to the plain one a document applies: a snippet edit keeps its range
   * and its snippet text as written, and a missing snippet becomes empty text. */
  private fun text(edit: Either<TextEdit, SnippetTextEdit>): TextEdit =
    if (edit.isLeft) {
      edit.left
    } else {
      // Snippet syntax is not expanded, so tab stops and placeholders land in the document as
      // literal text.
      TextEdit(edit.right.range, edit.right.snippet?.value ?: "")
    }

  /** A file operation in the shape every decision is made from: what it is and what it may overwrite. */
  private fun file(operation: ResourceOperation): FileOperation =
    when (operation) {
      is CreateFile -> FileOperation.Create(operation.uri, operation.options?.overwrite == true, operation.options?.ignoreIfExists == true)
      is RenameFile -> FileOperation.Rename(operation.oldUri, operation.newUri, operation.options?.overwrite == true, operation.options?.ignoreIfExists == true)
      is DeleteFile -> FileOperation.Delete(operation.uri, operation.options?.recursive == true, operation.options?.ignoreIfNotExists == true)
      else -> throw LanguageServerFailure(
        LanguageServerFailure.Kind.PROTOCOL, "The edit has a file operation of an unknown kind: ${operation.kind}")
    }
}

package com.altatix.languageserver

import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Inline completion params that carry a versioned document identifier. */
class VersionedInlineCompletionParams(
  document: VersionedTextDocumentIdentifier,
  position: Position,
  context: InlineCompletionContext,
  /**
   * The superclass constructor gets only document, position and context, so the options are kept
   * here; may be null.
   */
  val formattingOptions: FormattingOptions?,
) : InlineCompletionParams(document, position, context)

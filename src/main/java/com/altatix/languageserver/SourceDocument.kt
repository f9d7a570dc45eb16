/*
 * Holds an immutable document snapshot and maps between UTF-16 offsets and line/character
 * positions; changeTo diffs this text against a newer one and builds a single ranged change event
 * from positionOf.
 */
package com.altatix.languageserver

import java.net.URI
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

data class SourceDocument(val uri: String, val languageId: String, val version: Int, val text: String) {
  init {
    // An unparsable URI counts as not absolute, so it fails the same requirement.
    require(runCatching { URI(uri).isAbsolute }.getOrDefault(false)) { "A document URI must be absolute" }
    require(languageId.isNotBlank())
    require(version >= 0)
  }

  fun check(position: Position) {
    if (position.line < 0 || position.character < 0) invalid("Negative document position")
    val line = text.lineSequence().drop(position.line).firstOrNull() ?: invalid("Position is outside the document")
    if (position.character > line.length) invalid("Position is outside the document")
    if (position.character != 0 && position.character != line.length &&
      line[position.character - 1].isHighSurrogate() && line[position.character].isLowSurrogate()
    ) invalid("Position splits a UTF-16 surrogate pair")
  }

  fun positionOf(offset: Int): Position {
    require(offset in 0..text.length) { "Offset $offset is outside the document" }
    var line = 0
    var start = 0
    for (index in 0 until offset) {
      val current = text[index]
      if (current == '\n' || current == '\r' && (index + 1 >= text.length || text[index + 1] != '\n')) {
        line += 1
        start = index + 1
      }
    }
    return Position(line, offset - start)
  }

  fun changeTo(next: String): TextDocumentContentChangeEvent {
    val shortest = minOf(text.length, next.length)
    var prefix = 0
    while (prefix < shortest && text[prefix] == next[prefix]) prefix += 1
    var suffix = 0
    // Capping the suffix at shortest minus prefix keeps the two from overlapping; "ab" to "axb"
    // gives prefix 1 and suffix 1, inserting "x" at 0:1.
    while (suffix < shortest - prefix && text[text.length - 1 - suffix] == next[next.length - 1 - suffix]) suffix += 1
    // Both ends back off so that neither falls inside a surrogate pair or a \r\n.
    while (prefix > 0 && (text.splits(prefix) || next.splits(prefix))) prefix -= 1
    while (suffix > 0 && (text.splits(text.length - suffix) || next.splits(next.length - suffix))) suffix -= 1
    val range = Range(positionOf(prefix), positionOf(text.length - suffix))
    return TextDocumentContentChangeEvent(range, next.substring(prefix, next.length - suffix))
  }

  private fun String.splits(at: Int): Boolean =
    at > 0 && at < length &&
      (this[at - 1].isHighSurrogate() && this[at].isLowSurrogate() || this[at - 1] == '\r' && this[at] == '\n')

  private fun invalid(reason: String): Nothing =
    throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, reason)
}

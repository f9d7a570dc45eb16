/*
 * Applies a batch of LSP text edits to a string in one pass: ranges become offsets through a
 * line-start table, spans are sorted, and unchanged text is copied around each replacement.
 */
package com.altatix.languageserver

import kotlin.math.min
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextEdit

object TextEdits {
  fun apply(text: String, edits: List<TextEdit>): String {
    if (edits.isEmpty()) return text
    val starts = lineStarts(text)
    // Ties on start and end fall back to input order, so several inserts at one point land in the
    // order given.
    val spans = edits.mapIndexed { index, edit ->
      val start = offset(text, starts, edit.range.start)
      val end = offset(text, starts, edit.range.end)
      if (end < start) invalid("An edit ends before it starts")
      Span(start, end, index, edit.newText.orEmpty())
    }.sortedWith(compareBy(Span::start, Span::end, Span::index))
    val result = StringBuilder(text.length + spans.sumOf { it.text.length })
    var cursor = 0
    for (span in spans) {
      // An edit may start exactly where the previous one ended; only starting before that point
      // counts as overlap.
      if (span.start < cursor) invalid("Two edits overlap")
      result.append(text, cursor, span.start).append(span.text)
      cursor = span.end
    }
    result.append(text, cursor, text.length)
    return result.toString()
  }

  private fun lineStarts(text: String): IntArray {
    val starts = mutableListOf(0)
    var index = 0
    while (index < text.length) {
      val current = text[index++]
      // \r\n is consumed as one break, so it yields a single line start.
      if (current == '\r' && index < text.length && text[index] == '\n') index += 1
      if (current == '\n' || current == '\r') starts.add(index)
    }
    return starts.toIntArray()
  }

  private fun offset(text: String, starts: IntArray, position: Position): Int {
    if (position.line < 0 || position.character < 0) invalid("Negative position in an edit")
    // A line past the last one maps to the end of the text rather than failing.
    if (position.line >= starts.size) return text.length
    val start = starts[position.line]
    var end = if (position.line + 1 < starts.size) starts[position.line + 1] else text.length
    // Trimming the line break clamps characters past the line end: in "ab\ncd", 0:9 maps to offset
    // 2.
    while (end > start && (text[end - 1] == '\n' || text[end - 1] == '\r')) end -= 1
    return min(start + position.character, end)
  }

  private fun invalid(reason: String): Nothing =
    throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, reason)

  private class Span(val start: Int, val end: Int, val index: Int, val text: String)
}

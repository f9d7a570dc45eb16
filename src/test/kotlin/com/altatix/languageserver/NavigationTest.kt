/*
 * Asks clangd-19 one positional question per test about a fixed C++ source, in which Square
 * overrides Shape's pure virtual area and main calls twice through a Shape reference. ask writes
 * the source into the workspace, waits through parsed for clangd's first diagnostics, and then
 * hands the session and the synced version to the body. Most results are compared by the
 * zero-based start line of their targets.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The positional jobs, each asked of clangd-19 about one small C++ file. */
class NavigationTest {
    private val source = """
        struct Shape { virtual int area() const = 0; };
        struct Square : Shape { int side = 2; int area() const override { return side * side; } };
        int twice(int value) { return value * 2; }
        int main() {
          Square square;
          const Shape &shape = square;
          return twice(shape.area());
        }
    """.trimIndent() + "\n"

    private fun ask(body: suspend (LanguageServerSession, DocumentVersion) -> Unit) =
        clangd("a.cpp" to source) { session, dir -> body(session, session.parsed(dir.uri("a.cpp"), source)) }

    private fun NavigationResult.lines() = targets.map { it.range.start.line }

    @Test
    fun definition() = ask { session, doc ->
        assertEquals(listOf(2), session.definition(doc, at(source, "twice(shape")).lines())
    }

    @Test
    fun implementation() = ask { session, doc ->
        val found = session.implementation(doc, at(source, "area")).targets.single()
        assertEquals(Position(1, 42), found.range.start)
    }

    @Test
    fun `references with and without the declaration`() = ask { session, doc ->
        assertEquals(listOf(6), session.references(doc, at(source, "twice(shape")).lines())
        assertEquals(listOf(2, 6), session.references(doc, at(source, "twice(shape"), true).lines().sorted())
    }

    @Test
    fun typeDefinition() = ask { session, doc ->
        assertEquals(listOf(1), session.typeDefinition(doc, at(source, "square;")).lines())
    }

    @Test
    fun `type hierarchy up and down`() = ask { session, doc ->
        val square = session.prepareTypeHierarchy(doc, at(source, "Square :")).single()
        assertEquals("Square", square.name)
        val shape = session.supertypes(square).single()
        assertEquals("Shape" to 0, shape.name to shape.selectionRange.start.line)
        assertEquals(listOf("Square"), session.subtypes(shape).map { it.name })
    }

    @Test
    fun completion() = ask { session, doc ->
        val answer = session.completion(doc, at(source, "area())", 0))
        assertEquals(doc.version, answer.version)
        assertTrue(answer.items.any { it.filterText == "area" && it.detail == "int" }, answer.items.toString())
    }

    @Test
    fun signatureHelp() = ask { session, doc ->
        val help = session.signatureHelp(doc, at(source, "shape.area"))!!
        assertEquals("twice(int value) -> int", help.signatures.single().label)
    }

    @Test
    fun hover() = ask { session, doc ->
        val hover = session.hover(doc, at(source, "side ="))!!
        assertTrue("Type: `int`" in hover.contents.right.value, hover.contents.right.value)
    }

    @Test
    fun documentHighlight() = ask { session, doc ->
        val ranges = session.documentHighlight(doc, at(source, "side =")).map { it.range.start }
        assertEquals(listOf(Position(1, 28), Position(1, 73), Position(1, 80)), ranges.sortedBy { it.character })
    }
}

/*
 * Checks document sync against clangd-19: one document's whole life, eviction under an
 * open-document limit, a watched-file notification, and the store of published diagnostics. Each
 * test gets a temp workspace from the clangd or session helpers, which launch the session around
 * the body and close it afterwards. parsed waits for clangd's first diagnostics before anything is
 * asked, so every answer comes from a parsed file.
 */
package com.altatix.languageserver

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.FileChangeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Keeping documents in sync with clangd-19, and what it publishes about them. */
class DocumentsTest {
    @Test
    fun `sync opens, changes incrementally and closes`() = clangd { session, dir ->
        val uri = dir.uri("a.cpp")
        val first = session.parsed(uri, "int alpha();\nint beta();\n")
        val changed = "int alpha();\nint gamma = alpha();\nint beta();\n"
        val second = session.sync(uri, "cpp", changed)!!
        // Version 1 went out with didOpen through parsed. A second sync of the same uri is
        // expected to be version 2, and from then on only the newer handle is held.
        assertEquals(2, second.version)
        assertTrue(session.holds(second))
        assertFalse(session.holds(first))
        assertEquals(changed, session.heldText(uri))
        // The server placed the change where it belongs: the new line's call resolves to line 0.
        assertEquals(0, session.definition(second, at(changed, "= alpha", 2)).targets.single().range.start.line)
        session.closeDocument(uri)
        assertNull(session.heldText(uri))
        assertFalse(session.holds(second))
    }

    @Test
    fun `the least recently used document is evicted past maxOpenDocuments`() =
        clangd(options = { it.copy(limits = SessionLimits(maxOpenDocuments = 1)) }) { session, dir ->
            val a = session.parsed(dir.uri("a.cpp"), "int x = total;\n")
            // clangd clears the diagnostics of a document it was told is closed.
            session.awaitPublished({ it.uri == a.uri && it.diagnostics.isEmpty() }) {
                // Syncing b.cpp passes maxOpenDocuments = 1, so a, the least recently used
                // document, is expected to be closed. awaitPublished subscribes before the sync,
                // so the cleared diagnostics cannot slip by.
                session.sync(dir.uri("b.cpp"), "cpp", "int y;\n")
            }
            assertFalse(session.holds(a))
            assertNull(session.heldText(a.uri))
        }

    @Test
    fun filesChanged() {
        val dir = workspace()
        session(CLANGD + "--log=verbose", dir) { session ->
            session.filesChanged(mapOf(dir.uri("b.h") to FileChangeType.Created))
            // With --log=verbose, clangd echoes the JSON it reads to stderr, where output can see
            // it; type 1 is Created in the LSP FileChangeType numbering.
            withTimeout(20.seconds) { session.output.first { "{\"type\":1,\"uri\":\"${dir.uri("b.h")}\"}" in it } }
        }
    }

    @Test
    fun `published diagnostics are kept while open and dropped on close`() = clangd { session, dir ->
        val doc = session.parsed(dir.uri("a.cpp"), "int x = total;\n")
        val said = session.lastPublished(doc.uri)!!
        assertEquals(1, said.version)
        assertEquals(listOf("Use of undeclared identifier 'total'"), said.diagnostics.map { it.message.left })
        session.closeDocument(doc.uri)
        assertNull(session.lastPublished(doc.uri))
    }
}

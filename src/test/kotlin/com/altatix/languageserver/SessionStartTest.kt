/*
 * Covers a session's life apart from document work: a launch that reaches READY and answers, the
 * two ways a start can fail, the output buffer fed by stderr and by messages the server shows, and
 * shutdown under concurrent close calls. Every test launches through LanguageServerSession.launch,
 * either directly or through the clangd helper.
 */
package com.altatix.languageserver

import java.nio.file.Path
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SessionStartTest {
    @Test
    fun `launch gives a ready session that answers through its features`() {
        val text = "int answer();\nint x = answer();\n"
        clangd("a.cpp" to text) { session, dir ->
            assertEquals(SessionStatus.Phase.READY, session.status.value.phase)
            assertTrue(session.features.definition)
            // processId names the child process, so its handle must exist while the session is
            // open.
            assertTrue(ProcessHandle.of(session.processId).isPresent)
            val doc = session.sync(dir.uri("a.cpp"), "cpp", text)!!
            assertEquals(0, session.definition(doc, at(text, "= answer", 2)).targets.single().range.start.line)
        }
    }

    @Test
    fun `a bad start fails as its kind`() = runBlocking {
        val missing = assertThrows<LanguageServerFailure> {
            // A working folder that does not exist keeps the process from starting, and the test
            // expects that to be reported as START.
            LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD, Path.of("/no/such/folder"))))
        }
        assertEquals(LanguageServerFailure.Kind.START, missing.kind)
        val exited = assertThrows<LanguageServerFailure> {
            // clangd rejects the unknown --bogus flag and exits before answering initialize. The
            // failure is expected as INITIALIZE, with clangd's stderr, including its suggestion,
            // in the message.
            LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD + "--bogus", workspace())))
        }
        assertEquals(LanguageServerFailure.Kind.INITIALIZE, exited.kind)
        assertTrue("Did you mean '--log'?" in exited.message!!, exited.message)
    }

    @Test
    fun `output keeps the server's stderr and the messages it shows`() {
        val text = "int answer = 42;\n"
        clangd(options = { it.copy(command = it.command.copy(arguments = CLANGD + "--hidden-features")) }) { session, dir ->
            val doc = session.parsed(dir.uri("a.cpp"), text)
            val place = at(text, "42")
            val dump = session.codeActions(doc, Range(place, place)).single { it.right?.title == "Dump IntegerLiteral AST" }
            // The AST dump command applies no edits, so an empty list comes back. Its text reaches
            // output as a shown message, beside clangd's version banner from stderr.
            assertEquals(emptyList<DocumentEdits>(), session.edit(dump))
            assertTrue("clangd version" in session.output.value)
            assertTrue("'int' 42\n" in session.output.value, session.output.value)
        }
    }

    @Test
    fun `close shuts the server down, and repeated calls converge`() = runBlocking<Unit> {
        val session = LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD, workspace())))
        val process = ProcessHandle.of(session.processId).get()
        // Two concurrent closes, and a third one after them, must settle into one shutdown: the
        // phase ends CLOSED, the process is gone, and later calls fail as CLOSED.
        coroutineScope { repeat(2) { launch { session.close() } } }
        session.close()
        assertEquals(SessionStatus.Phase.CLOSED, session.status.value.phase)
        assertFalse(process.isAlive)
        assertEquals(LanguageServerFailure.Kind.CLOSED, assertThrows<LanguageServerFailure> { session.notify("x", null) }.kind)
    }
}

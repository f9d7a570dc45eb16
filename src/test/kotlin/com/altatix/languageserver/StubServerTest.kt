/*
 * Runs the jobs that need the server in stubs.StubLanguageServer, launched as a child JVM with the
 * test's own java command and class path. stub starts that server on the given folder through the
 * same session helper the other servers use, so syncing, readiness and feature checks all go
 * through the real client side.
 */
package com.altatix.languageserver

import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.DiagnosticSeverity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The jobs only the stand-in server in stubs/ offers, started as a child process like any server. */
class StubServerTest {
    private fun stub(dir: Path, body: suspend (LanguageServerSession) -> Unit) = session(
        listOf(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "stubs.StubLanguageServer"),
        dir,
    ) { body(it) }

    @Test
    fun `readiness from language status and the build import`() {
        val bare = workspace()
        val reason = "The Gradle build could not be loaded: No build file (build.gradle.kts) in $bare."
        // Two runs. A folder holding build.gradle.kts is expected to become ready with no problem;
        // an empty folder also becomes ready, with the failed import's reason, taken from the
        // server's log, as its problem.
        for ((dir, problem) in listOf(workspace("build.gradle.kts" to "") to null, bare to reason)) {
            stub(dir) { session ->
                withTimeout(20.seconds) { session.readiness.first { it.busy } }
                assertTrue(session.awaitReady(20.seconds))
                assertEquals(problem, session.readiness.value.problem)
            }
        }
    }

    @Test
    fun `pull diagnostics registered by the server`() {
        val dir = workspace()
        stub(dir) { session ->
            assertFalse(session.features.pullDiagnostics)
            withTimeout(20.seconds) { while (!session.pullsDiagnostics) delay(10) }
            session.sync(dir.uri("a.txt"), "plaintext", "one\n")
            // The second sync of the same uri goes out as an incremental change, which the server
            // applies to its copy of the text; the diagnostics are then taken from the changed
            // text.
            val doc = session.sync(dir.uri("a.txt"), "plaintext", "one\n  // TODO two\nTODO three\n")!!
            val found = session.diagnostics(doc)!!
            assertEquals(listOf("TODO: two", "TODO: three"), found.map { it.message.left })
            assertEquals(listOf(1 to 5, 2 to 0), found.map { it.range.start.line to it.range.start.character })
            assertTrue(found.all { it.severity == DiagnosticSeverity.Warning })
        }
    }

    @Test
    fun inlineCompletion() {
        val dir = workspace()
        val text = "val distance = 1\nval dis = dist"
        stub(dir) { session ->
            val doc = session.sync(dir.uri("a.kt"), "kotlin", text)!!
            // Six characters past "= " ends the typed word dist. distance is the longest other
            // word that starts with it, so "ance" is offered.
            assertEquals(listOf("ance"), session.inlineCompletion(doc, at(text, "= dist", 6)).map { it.insertText.left })
        }
    }

    @Test
    fun textDocumentContent() {
        stub(workspace("notes/a.txt" to "kept text\n")) { session ->
            assertEquals("kept text\n", session.textDocumentContent("stub:notes/a.txt"))
            val missing = assertThrows<LanguageServerFailure> { session.textDocumentContent("stub:notes/b.txt") }
            // A missing file is answered with an error response, which the session is expected to
            // raise as REMOTE.
            assertEquals(LanguageServerFailure.Kind.REMOTE, missing.kind)
        }
    }
}

package com.altatix.languageserver

import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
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
            assertTrue(ProcessHandle.of(session.processId).isPresent)
            val doc = session.sync(dir.uri("a.cpp"), "cpp", text)!!
            assertEquals(0, session.definition(doc, at(text, "= answer", 2)).targets.single().range.start.line)
        }
    }

    @Test
    fun `a bad start fails as its kind`() = runBlocking {
        val missing = assertThrows<LanguageServerFailure> {
            LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD, Path.of("/no/such/folder"))))
        }
        assertEquals(LanguageServerFailure.Kind.START, missing.kind)
        val exited = assertThrows<LanguageServerFailure> {
            LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD + "--bogus", workspace())))
        }
        assertEquals(LanguageServerFailure.Kind.INITIALIZE, exited.kind)
        assertTrue("Did you mean '--log'?" in exited.message!!, exited.message)
    }
}

/*
 * Checks traffic with clangd-19 beyond the positional requests: readiness driven by background
 * indexing, raw notifications in both directions, and a custom request declared through the
 * options' extensions.
 */
package com.altatix.languageserver

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What passes between a session and clangd-19 beyond the positional requests. */
class ServerTrafficTest {
    @Test
    fun `readiness follows the background index`() {
        val dir = workspace("a.cpp" to "int main() { return 0; }\n")
        // A compilation database gives clangd a project to index in the background, which
        // readiness is expected to report as the task "indexing".
        dir.resolve("compile_commands.json").toFile().writeText(
            """[{"directory": "$dir", "file": "$dir/a.cpp", "arguments": ["clang++", "-c", "a.cpp"]}]""",
        )
        session(CLANGD, dir) { session ->
            val busy = async(start = CoroutineStart.UNDISPATCHED) { session.readiness.first { it.busy } }
            session.sync(dir.uri("a.cpp"), "cpp", "int main() { return 0; }\n")
            assertEquals("indexing", withTimeout(20.seconds) { busy.await() }.task)
            // awaitReady, with a 20-second limit and a 300 ms second argument, is expected to
            // return true once indexing has ended.
            assertTrue(session.awaitReady(20.seconds, 300.milliseconds))
            assertFalse(session.readiness.value.busy)
        }
    }

    @Test
    fun `notify reaches the server, and its own notifications reach the caller`() {
        val heard = ConcurrentLinkedQueue<String>()
        clangd(options = {
            it.copy(initializationOptions = mapOf("clangdFileStatus" to true), notifications = { method, _ -> heard += method })
        }) { session, dir ->
            val doc = session.parsed(dir.uri("a.cpp"), "static_assert(N == 2, \"n\");\n")
            // clangdFileStatus in the initialization options makes clangd send its fileStatus
            // notifications, which reach the notifications callback by method name.
            assertTrue("textDocument/clangd.fileStatus" in heard, heard.toString())
            val command = mapOf("workingDirectory" to dir.toString(), "compilationCommand" to listOf("clang++", "-DN=2", "a.cpp"))
            // N is undefined until didChangeConfiguration supplies a compile command with -DN=2.
            // Only then does the static_assert hold, and the diagnostics for a.cpp clear.
            session.awaitPublished({ it.uri == doc.uri && it.diagnostics.isEmpty() }) {
                session.notify(
                    "workspace/didChangeConfiguration",
                    mapOf("settings" to mapOf("compilationDatabaseChanges" to mapOf(dir.resolve("a.cpp").toString() to command))),
                )
            }
        }
    }

    @Test
    fun `an extension request declared in the options`() {
        val method = JsonRpcMethod.request("textDocument/switchSourceHeader", String::class.java, TextDocumentIdentifier::class.java)
        clangd("a.h" to "int f();\n", options = { it.copy(extensions = listOf(method)) }) { session, dir ->
            session.parsed(dir.uri("a.cpp"), "#include \"a.h\"\n")
            // The method is declared with a String result and a TextDocumentIdentifier parameter.
            // Asked from a.cpp, it is expected to answer with a.h's uri.
            assertEquals(dir.uri("a.h"), session.request<String>(method, TextDocumentIdentifier(dir.uri("a.cpp"))))
        }
    }
}

/*
 * Runs jobs clangd does not cover against two Node servers from node_modules/.bin, each started
 * with --stdio. typescript syncs a two-function script, in which caller calls callee and Math.max.
 * css syncs a CSS text and passes a css section in the session settings, and the server's
 * configuration requests are answered from those settings.
 */
package com.altatix.languageserver

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs run against typescript-language-server and vscode-css-language-server. */
class NodeServersTest {
    private val script = "function callee() { return 1; }\nexport function caller() { return callee() + Math.max(1, 2); }\n"

    private fun typescript(body: suspend (LanguageServerSession, DocumentVersion) -> Unit) {
        val dir = workspace("a.ts" to script)
        session(npmServer("typescript-language-server"), dir) { body(it, it.sync(dir.uri("a.ts"), "typescript", script)!!) }
    }

    private fun css(text: String, css: Map<String, Any>, body: suspend (LanguageServerSession, DocumentVersion) -> Unit) {
        val dir = workspace()
        session(npmServer("vscode-css-language-server"), dir, { it.copy(settings = mapOf("css" to css)) }) {
            body(it, it.sync(dir.uri("a.css"), "css", text)!!)
        }
    }

    @Test
    fun `call hierarchy in and out`() = typescript { session, doc ->
        val caller = session.prepareCallHierarchy(doc, at(script, "caller")).single()
        val out = session.outgoingCalls(caller).first()
        assertEquals("callee", out.item.name)
        // out.ranges are the call sites inside caller; here that is the single callee() just
        // before the +.
        assertEquals(listOf(at(script, "callee() +")), out.ranges.map { it.start })
        assertEquals(listOf("caller"), session.incomingCalls(out.item).map { it.item.name })
    }

    @Test
    fun `resolve fills in a chosen completion`() = typescript { session, doc ->
        val max = session.completion(doc, at(script, "max")).items.single { it.label == "max" }
        assertEquals("(method) Math.max(...values: number[]): number", session.resolve(max).detail)
    }

    @Test
    fun executeCommand() = typescript { session, doc ->
        val answer = session.executeCommand("_typescript.goToSourceDefinition", listOf(doc.uri, at(script, "callee() +")))
        // The command's result comes back untyped, as lists and maps built from JSON, where
        // numbers become doubles. Hence 0.0 and 9.0 for where callee's name begins after "function
        // ".
        val found = (answer as List<*>).single() as Map<*, *>
        assertEquals(doc.uri, found["uri"])
        assertEquals(mapOf("line" to 0.0, "character" to 9.0), (found["range"] as Map<*, *>)["start"])
    }

    @Test
    fun `pull diagnostics declared by the server`() = css("a { }\n", emptyMap()) { session, doc ->
        assertTrue(session.pullsDiagnostics)
        assertEquals(listOf("Do not use empty rulesets"), session.diagnostics(doc)!!.map { it.message.left })
    }

    @Test
    fun `settings answer the server's configuration`() =
        css("b { margin: 0px; }\n", mapOf("lint" to mapOf("zeroUnits" to "warning"))) { session, doc ->
            assertEquals(listOf("No unit for zero needed"), session.diagnostics(doc)!!.map { it.message.left })
        }
}

/*
 * Pins down the failure kinds and the pure helpers that sessions rest on. The live tests run
 * clangd-19 to produce STALE_DOCUMENT, UNSUPPORTED, INVALID_POSITION and LIMIT, each read from the
 * thrown LanguageServerFailure through kind. The others call TextEdits, WorkspaceEdits,
 * SourceDocument.changeTo, SessionClient.languageStatus and BuildImport directly, with no server
 * running.
 */
package com.altatix.languageserver

import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SnippetTextEdit
import org.eclipse.lsp4j.StringValue
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules and error paths the jobs rest on. */
class RulesTest {
    /**
     * Returns the kind of the LanguageServerFailure that block throws. If block throws anything
     * else, or nothing at all, assertThrows fails the test.
     */
    private inline fun kind(block: () -> Unit) = assertThrows<LanguageServerFailure>(block).kind

    @Test
    fun `an answer for an older version fails as STALE_DOCUMENT`() = clangd { session, dir ->
        // Not yet parsed, and with a header to read first, so the answer takes long enough for the change to go out.
        val first = session.sync(dir.uri("a.cpp"), "cpp", "#include <vector>\nint value = 1;\n")!!
        // UNDISPATCHED runs the request up to its first suspension right away, so it is already in
        // flight before the next sync. runCatching keeps its failure for the assertion instead of
        // cancelling the test's scope.
        val asked = async(start = CoroutineStart.UNDISPATCHED) { runCatching { session.definition(first, Position(1, 4)) } }
        session.sync(first.uri, "cpp", "#include <vector>\nint value = 2;\n")
        assertEquals(LanguageServerFailure.Kind.STALE_DOCUMENT, (asked.await().exceptionOrNull() as LanguageServerFailure).kind)
        // The old handle is refused for a request started after the newer version, too.
        assertEquals(LanguageServerFailure.Kind.STALE_DOCUMENT, kind { session.definition(first, Position(1, 4)) })
    }

    @Test
    fun `a feature the server did not claim fails as UNSUPPORTED without reaching it`() = clangd(
        options = { it.copy(command = it.command.copy(arguments = CLANGD + "--log=verbose"), limits = SessionLimits(retainedOutputCharacters = 1_000_000)) },
    ) { session, dir ->
        val doc = session.parsed(dir.uri("a.cpp"), "int value = 1;\n")
        val unsupported = LanguageServerFailure.Kind.UNSUPPORTED
        // Only text written after this length is searched below, so start-up logging cannot match.
        // retainedOutputCharacters is raised in the options for the verbose log.
        val before = session.output.value.length
        assertEquals(unsupported, kind { session.inlineCompletion(doc, Position(0, 4)) })
        assertEquals(unsupported, kind { session.diagnostics(doc) })
        assertEquals(unsupported, kind { session.textDocumentContent("stub:a.cpp") })
        assertEquals(unsupported, kind { session.executeCommand("clangd.nothing") })
        // A custom method that is not declared among the options' extensions is expected to be
        // refused, like the standard features clangd did not claim.
        assertEquals(unsupported, kind { session.request<Any>(JsonRpcMethod.request("clangd/x", Any::class.java, Any::class.java), null) })
        session.hover(doc, Position(0, 4))
        // clangd logs each message it reads, in order: once the hover shows, nothing before it was sent.
        val said = withTimeout(20.seconds) { session.output.first { "<-- textDocument/hover" in it.substring(before) } }.substring(before)
        assertFalse(Regex("inlineCompletion|textDocument/diagnostic|textDocumentContent|clangd\\.nothing|clangd/x").containsMatchIn(said), said)
    }

    @Test
    fun `a position outside the text fails as INVALID_POSITION`() = clangd { session, dir ->
        val doc = session.sync(dir.uri("a.cpp"), "cpp", "auto s = \"\uD83D\uDE00\";\n")!!
        for (position in listOf(Position(0, 19), Position(2, 0), Position(-1, 0), Position(0, 11))) {
            assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, kind { session.definition(doc, position) }, "$position")
        }
    }

    @Test
    fun `a document or a message past its limit fails as LIMIT`() = runBlocking<Unit> {
        val small = SessionLimits(maxMessageBytes = 1_000)
        // A 1,000-byte message limit is small enough that launch itself is expected to fail.
        assertEquals(LanguageServerFailure.Kind.LIMIT, kind {
            LanguageServerSession.launch(this, SessionOptions(ServerCommand(CLANGD, workspace()), limits = small))
        })
        clangd(options = { it.copy(limits = SessionLimits(maxDocumentCharacters = 10)) }) { session, dir ->
            assertEquals(LanguageServerFailure.Kind.LIMIT, kind { session.sync(dir.uri("a.cpp"), "cpp", "int value = 1;\n") })
        }
    }

    @Test
    fun `text edits are placed against the original text and may not overlap`() {
        fun edit(from: Int, to: Int, text: String) = TextEdit(Range(Position(0, from), Position(0, to)), text)
        // Every range refers to the original text, whatever the list order: 8..13 replaces three,
        // 0..3 replaces one, and the empty 4..4 inserts x before two, giving "1 xtwo 3".
        assertEquals("1 xtwo 3", TextEdits.apply("one two three", listOf(edit(8, 13, "3"), edit(0, 3, "1"), edit(4, 4, "x"))))
        assertEquals("Xb\r\nY", TextEdits.apply("ab\r\ncd", listOf(edit(0, 1, "X"), TextEdit(Range(Position(1, 0), Position(1, 9)), "Y"))))
        // 0..5 and 4..6 share character 4, so the overlap is refused as INVALID_POSITION.
        assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, kind { TextEdits.apply("one two", listOf(edit(0, 5, ""), edit(4, 6, ""))) })
    }

    @Test
    fun `both shapes of a workspace edit give the same steps, and a file operation fails documents`() {
        val uri = "file:///a.cpp"
        val edit = TextEdit(Range(Position(0, 0), Position(0, 1)), "x")
        // The changes map holds an empty list for b.cpp, which is expected to drop out of
        // documents. The documentChanges form carries the same edit as a snippet edit on version
        // 3, and its plan is expected to equal the plan from changes.
        val changes = WorkspaceEdit(mapOf(uri to listOf(edit), "file:///b.cpp" to emptyList()))
        val documentChanges = WorkspaceEdit(listOf(Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri, 3), listOf(Either.forRight(SnippetTextEdit(edit.range, StringValue("snippet", "x"))))))))
        assertEquals(listOf(DocumentEdits(uri, listOf(edit))), WorkspaceEdits.documents(changes))
        assertEquals(WorkspaceEdits.plan(changes), WorkspaceEdits.plan(documentChanges))
        val create = WorkspaceEdit(listOf(Either.forRight(CreateFile("file:///c.cpp"))))
        // A create operation shows up in plan's files with two false flags. documents, which deals
        // in text edits, refuses it as UNSUPPORTED.
        assertEquals(listOf(FileOperation.Create("file:///c.cpp", false, false)), WorkspaceEdits.plan(create).files)
        assertEquals(LanguageServerFailure.Kind.UNSUPPORTED, kind { WorkspaceEdits.documents(create) })
    }

    @Test
    fun `an incremental change never splits a surrogate pair or a CRLF`() {
        fun change(from: String, to: String) = SourceDocument("file:///a.cpp", "cpp", 1, from).changeTo(to).let {
            listOf(it.range.start, it.range.end) to it.text
        }
        // Only the low half of the pair changes, yet the range is expected to span both halves,
        // characters 1..3, so the new pair is sent whole.
        assertEquals(listOf(Position(0, 1), Position(0, 3)) to "\uD83D\uDE01", change("a\uD83D\uDE00b", "a\uD83D\uDE01b"))
        assertEquals(listOf(Position(0, 1), Position(1, 0)) to "\n", change("x\r\ny", "x\ny"))
    }

    @Test
    fun `a status message becomes a task label`() {
        val client = SessionClient(SessionOptions(ServerCommand(CLANGD, Path.of("."))), {})
        client.languageStatus(StatusReport().apply { type = "Starting"; message = "50% Starting - Importing projects..." })
        // A "50% Starting - text" message is expected to become busy readiness labelled with the
        // text, followed by the percentage in parentheses.
        assertEquals(Readiness(true, "Importing projects (50%)"), client.readiness.value)
    }

    @Test
    fun `a failed build import gives the reason from its log`() {
        val import = BuildImport()
        import.log(mapOf("started" to true, "message" to "> Task :help\n* What went wrong:\nProject 'app' not found.\n> Check the name.\n\n* Try:\nmore"))
        val folders = mapOf("folders" to listOf(mapOf("status" to "SUCCESS"), mapOf("status" to "FAILED", "tool" to "gradle")))
        // Only the FAILED folder counts, and its gradle tool picks the wording. The reason is the
        // log lines between "What went wrong:" and the blank line; the "> " prefix is dropped and
        // the lines are joined with spaces, while "> Task :help" before that section is left out.
        assertEquals("The Gradle build could not be loaded: Project 'app' not found. Check the name.", import.failure(folders))
    }
}

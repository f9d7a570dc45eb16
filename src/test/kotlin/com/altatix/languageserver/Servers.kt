package com.altatix.languageserver

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Position

/** The servers the tests run against, each a command a caller would give. */
val CLANGD = listOf("clangd-19")
fun npmServer(name: String) = listOf(Path.of("node_modules/.bin/$name").toAbsolutePath().toString(), "--stdio")

/** A temp folder holding [files], by relative name. */
fun workspace(vararg files: Pair<String, String>): Path = Files.createTempDirectory("ls").also { dir ->
    files.forEach { (name, text) -> dir.resolve(name).also { it.parent.createDirectories() }.writeText(text) }
}

fun Path.uri(name: String): String = resolve(name).toUri().toString()

/** The position of the first [needle] in [text], moved [shift] characters on. */
fun at(text: String, needle: String, shift: Int = 0): Position {
    val offset = text.indexOf(needle).also { require(it >= 0) { needle } } + shift
    val before = text.substring(0, offset)
    return Position(before.count { it == '\n' }, offset - before.lastIndexOf('\n') - 1)
}

/** Launches a session as a caller does, runs [body] with it, and closes it. */
fun session(
    command: List<String>,
    dir: Path,
    options: (SessionOptions) -> SessionOptions = { it },
    body: suspend CoroutineScope.(LanguageServerSession) -> Unit,
) = runBlocking {
    val session = LanguageServerSession.launch(this, options(SessionOptions(ServerCommand(command, dir))))
    try {
        body(session)
    } finally {
        session.close()
    }
}

/**
 * A clangd-19 session on a workspace holding [files] beside a compile_flags.txt, and a .clangd that
 * spares each test clangd's indexing of the standard library.
 */
fun clangd(
    vararg files: Pair<String, String>,
    options: (SessionOptions) -> SessionOptions = { it },
    body: suspend CoroutineScope.(LanguageServerSession, Path) -> Unit,
) {
    val dir = workspace("compile_flags.txt" to "-std=c++17\n", ".clangd" to "Index:\n  StandardLibrary: No\n", *files)
    session(CLANGD, dir, options) { body(it, dir) }
}

/** Runs [action], then waits for the first publication from its start on that is [wanted]. */
suspend fun <T> LanguageServerSession.awaitPublished(wanted: (DocumentDiagnostics) -> Boolean, action: suspend () -> T): T =
    coroutineScope {
        val said = async(start = CoroutineStart.UNDISPATCHED) { published.first(wanted) }
        action().also { withTimeout(20.seconds) { said.await() } }
    }

/** Syncs [text] to [uri] and waits for the server's first diagnostics of it, a sign it was parsed. */
suspend fun LanguageServerSession.parsed(uri: String, text: String, languageId: String = "cpp"): DocumentVersion =
    awaitPublished({ it.uri == uri }) { sync(uri, languageId, text)!! }

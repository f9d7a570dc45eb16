/*
 * An example caller: starts a session on a language server, syncs one file, waits for the server to
 * be ready, and prints the definition, the hover and the references at one position.
 *
 * Arguments: <folder> <file in it> <line:character, zero-based as in LSP> <server command...>
 */
package com.altatix.languageserver.example

import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position

fun main(args: Array<String>) = runBlocking {
    require(args.size >= 4) { "Arguments: <folder> <file> <line:character> <server command...>" }
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val file = folder.resolve(args[1])
    val (line, character) = args[2].split(':').map(String::toInt)
    val position = Position(line, character)
    val session = LanguageServerSession.launch(this, SessionOptions(ServerCommand(args.drop(3), folder)))
    try {
        val document = session.sync(file.toUri().toString(), file.extension, file.readText())!!
        session.awaitReady(30.seconds, 500.milliseconds)
        fun NavigationResult.places() = targets.joinToString { "${it.uri}:${it.range.start.line}:${it.range.start.character}" }
        println("definition: ${session.definition(document, position).places()}")
        val hover = session.hover(document, position)?.contents
        println("hover: ${hover?.right?.value ?: hover?.left}")
        println("references: ${session.references(document, position, includeDeclaration = true).places()}")
    } finally {
        session.close()
    }
}

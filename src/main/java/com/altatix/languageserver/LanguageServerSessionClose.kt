package com.altatix.languageserver

import kotlinx.coroutines.future.await

/** Runs the LSP shutdown handshake, then waits for the server process to exit. */
internal suspend fun LanguageServerSession.shutdownAndExit() {
    // Await the shutdown reply; LSP requires shutdown to complete before the exit notification.
    connection.request { it.shutdown() }.await()
    connection.notify { it.exit() }
    // Flush the exit notification before waiting on the process.
    connection.flush()
    process.exited()
}

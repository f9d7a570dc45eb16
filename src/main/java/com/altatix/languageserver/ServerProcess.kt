/*
 * Starts a language-server child process and ties its lifetime to a supervisor job under the
 * owner's scope. After start, own attaches an RpcConnection and launches three coroutines: one
 * waits for the connection to finish and then tears everything down, one drains stderr into a
 * bounded log, and one turns process exit into a transport failure on the connection. The session
 * status moves from INITIALIZING to READY, then to CLOSING or FAILED, and finally to CLOSED, using
 * atomic updates on a state flow. Either own or discard must follow start, because the constructor
 * launches nothing.
 */
package com.altatix.languageserver

import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await

/** The coherent server process: stdio, captured stderr, exit watchdog, and teardown scope. */
internal class ServerProcess private constructor(
    private val process: Process,
    owner: CoroutineScope,
    private val retained: Int,
) {
    val pid: Long get() = process.pid()
    val stdin get() = process.outputStream
    val stdout get() = process.inputStream
    /**
     * A child SupervisorJob means cancelling this scope leaves the owner running, and one failing
     * child does not cancel its siblings, while cancelling the owner still cancels this scope.
     */
    private val job = SupervisorJob(owner.coroutineContext.job)
    val scope = CoroutineScope(owner.coroutineContext + job)

    private val mutableStatus = MutableStateFlow(SessionStatus(SessionStatus.Phase.INITIALIZING))
    val status: StateFlow<SessionStatus> = mutableStatus.asStateFlow()
    private val mutableLog = MutableStateFlow("")
    val log: StateFlow<String> = mutableLog.asStateFlow()

    /**
     * Trimming the incoming text first keeps a large chunk from building a large intermediate
     * string; with retained 5, log "abc" and text "defgh", the result is "defgh".
     */
    fun append(text: String) = mutableLog.update { (it + text.takeLast(retained)).takeLast(retained) }

    fun own(connection: RpcConnection) {
        // UNDISPATCHED registers the await before own returns, and the finally block runs even if
        // the scope is cancelled while waiting.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val failure = connection.finished.await()
                mutableStatus.update {
                    // During an intentional close the connection ending is expected, so CLOSING is
                    // kept instead of becoming FAILED.
                    if (it.phase == SessionStatus.Phase.CLOSING) it
                    else SessionStatus(SessionStatus.Phase.FAILED, failure)
                }
            } finally {
                withContext(NonCancellable) {
                    connection.fail(
                        LanguageServerFailure(LanguageServerFailure.Kind.CLOSED,
                            "Language-server session ended"))
                    terminate()
                    // FAILED stays as it is; any other phase becomes CLOSED and keeps whatever
                    // failure was recorded, such as one set by failed during CLOSING.
                    mutableStatus.update {
                        if (it.phase == SessionStatus.Phase.FAILED) it
                        else SessionStatus(SessionStatus.Phase.CLOSED, it.failure)
                    }
                    // Cancelling the scope stops the stderr reader and the exit watcher, which
                    // lets join return.
                    scope.cancel()
                }
            }
        }
        scope.launch(RpcConnection.PIPE_IO) {
            try {
                // runInterruptible lets cancellation interrupt the blocking read, and the
                // exception this raises is swallowed by the empty catch.
                runInterruptible {
                    process.errorStream.bufferedReader().use { reader ->
                        val buffer = CharArray(2048)
                        while (true) {
                            val count = reader.read(buffer)
                            if (count < 0) break
                            append(String(buffer, 0, count))
                        }
                    }
                }
            } catch (e: Exception) {}
        }
        scope.launch {
            try {
                // Process exit at any time, including exit caused by terminate, is reported to the
                // connection as a transport failure with the exit code.
                val code = process.onExit().await().exitValue()
                connection.fail(LanguageServerFailure(LanguageServerFailure.Kind.TRANSPORT,
                    "Language server exited ($code)"))
            } catch (e: CancellationException) {
                // The session scope was cancelled before the process exited.
            }
        }
    }

    /**
     * This compares the whole SessionStatus, so it matches only the untouched initial value and
     * succeeds at most once.
     */
    fun ready() = mutableStatus.compareAndSet(SessionStatus(SessionStatus.Phase.INITIALIZING),
        SessionStatus(SessionStatus.Phase.READY))

    /** Marks an intentional close; returns whether the session was still initializing or ready. */
    fun beginClosing() = mutableStatus.getAndUpdate {
        // Only live phases switch to CLOSING; CLOSING, FAILED and CLOSED are left unchanged.
        if (it.phase == SessionStatus.Phase.INITIALIZING || it.phase == SessionStatus.Phase.READY)
            SessionStatus(SessionStatus.Phase.CLOSING) else it
    }.let {
        // getAndUpdate returns the previous value, so a second call sees CLOSING and returns
        // false.
        it.phase == SessionStatus.Phase.INITIALIZING || it.phase == SessionStatus.Phase.READY
    }

    /**
     * A failure reported during an intentional close is recorded without leaving CLOSING; returns
     * whether the session was still initializing, ready or closing.
     */
    fun failed(failure: LanguageServerFailure) = mutableStatus.getAndUpdate { current ->
        current.copy(phase = if (current.phase == SessionStatus.Phase.CLOSING)
            SessionStatus.Phase.CLOSING else SessionStatus.Phase.FAILED, failure = failure)
    }.phase.let { it != SessionStatus.Phase.CLOSED && it != SessionStatus.Phase.FAILED }

    /**
     * This resumes when the OS process ends, which can be before teardown has finished; join waits
     * for the scope itself.
     */
    suspend fun exited() {
        process.onExit().await()
    }

    suspend fun join() = job.join()

    /**
     * Descendants are killed forcibly first, then the main process gets a normal destroy;
     * runCatching covers platforms where listing descendants throws.
     */
    private suspend fun terminate() = runInterruptible(Dispatchers.IO) {
        runCatching { process.descendants().use { descendant ->
            descendant.forEach(ProcessHandle::destroyForcibly)
        } }
        if (process.isAlive) process.destroy()
    }.also {
        // After a one-second grace period the process is force-killed and given one more second;
        // if it is still alive, teardown continues anyway.
        if (withTimeoutOrNull(1.seconds) { process.onExit().await() } == null) {
            runInterruptible(Dispatchers.IO) { process.destroyForcibly() }
            withTimeoutOrNull(1.seconds) { process.onExit().await() }
        }
        // Closing all three streams unblocks any reader or writer still using them.
        runInterruptible(Dispatchers.IO) {
            runCatching { process.outputStream.close() }
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
        }
    }

    companion object {
        suspend fun start(
            owner: CoroutineScope,
            command: ServerCommand,
            retained: Int,
        ): ServerProcess {
            // The directory check and process start block, so they run on the IO dispatcher.
            val process = runInterruptible(Dispatchers.IO) {
                if (!Files.isDirectory(command.directory)) {
                    throw LanguageServerFailure(LanguageServerFailure.Kind.START,
                        "Language-server working directory does not exist")
                }
                try {
                    // putAll adds to the inherited environment rather than replacing it.
                    ProcessBuilder(command.arguments).directory(command.directory.toFile())
                        .apply { environment().putAll(command.environment) }.start()
                } catch (e: IOException) {
                    throw LanguageServerFailure(LanguageServerFailure.Kind.START,
                        "Could not start the language server: ${e.message}", e)
                }
            }
            return ServerProcess(process, owner, retained)
        }

        /**
         * Kills forcibly, waits up to one second, then cancels the scope, without closing the
         * streams; the scope is cancelled even if the process outlives the wait.
         */
        suspend fun discard(process: ServerProcess) = withContext(NonCancellable) {
            runInterruptible(Dispatchers.IO) { process.process.destroyForcibly() }
            withTimeoutOrNull(1.seconds) { process.process.onExit().await() }
            process.scope.cancel()
        }
    }
}

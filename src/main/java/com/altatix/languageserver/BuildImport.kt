/*
 * Collects the reason lines that follow a "* What went wrong:" marker in streamed log messages.
 * Those lines then word a failure message when any reported folder has status FAILED. A log with
 * the started flag clears the collected reason, so each import starts fresh.
 */
package com.altatix.languageserver

/** Collects build-import log output and reports failed build folders. */
class BuildImport {
    private var reading = false
    private val reason = mutableListOf<String>()

    fun log(params: Any?) {
        if (LooseParams.flag(params, "started")) {
            reading = false
            reason.clear()
        }
        val message = LooseParams.string(params, "message") ?: return
        // Trailing line breaks are removed first so that splitting leaves no empty last line,
        // which would end reading.
        message.removeSuffix("\n").removeSuffix("\r").lines().forEach(::line)
    }

    private fun line(line: String) {
        val text = line.trim()
        when {
            // Only a marker seen while no reason is held starts reading; a later marker stops it.
            text == WHAT_WENT_WRONG ->
                reading = reason.isEmpty()
            // Reading stops at a blank line or the next "* " section, and at most 12 lines are
            // kept with any leading ">" removed.
            reading && (text.isEmpty() || text.startsWith("* ")) -> reading = false
            reading && reason.size < REASON_LINES -> reason += text.removePrefix(">").trim()
        }
    }

    fun failure(params: Any?): String? {
        val failed = LooseParams.objects(params, "folders")
            .filter { LooseParams.string(it, "status") == FAILED }
        if (failed.isEmpty()) return null
        // The tool name comes from the first failed folder that gives one; for example, gradle
        // becomes "The Gradle build".
        val tool = failed.firstNotNullOfOrNull { LooseParams.string(it, "tool") }
            ?.replaceFirstChar { it.uppercase() }
        val build = tool?.let { "The $it build" } ?: "The build"
        return if (reason.isEmpty()) "$build could not be loaded."
        else "$build could not be loaded: ${reason.joinToString(" ")}"
    }

    private companion object {
        const val WHAT_WENT_WRONG = "* What went wrong:"
        const val REASON_LINES = 12
        const val FAILED = "FAILED"
    }
}

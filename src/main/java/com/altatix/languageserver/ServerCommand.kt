/*
 * Holds launch arguments, directory and environment, and rejects bad arguments at construction.
 */
package com.altatix.languageserver

import java.nio.file.Path

/** Process launch data. */
data class ServerCommand(
    val arguments: List<String>,
    val directory: Path,
    val environment: Map<String, String> = emptyMap(),
) {
    init {
        // An empty list or a blank first entry throws IllegalArgumentException.
        require(arguments.isNotEmpty() && arguments.first().isNotBlank()) {
            "A language-server executable is required"
        }
        // Every argument is checked, not only the first.
        require(arguments.none { it.contains('\u0000') }) { "Command arguments cannot contain NUL" }
    }
}

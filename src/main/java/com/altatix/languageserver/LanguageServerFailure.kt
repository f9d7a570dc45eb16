/*
 * An unchecked exception that carries a failure category and an optional numeric code along with
 * its message and cause.
 */
package com.altatix.languageserver

class LanguageServerFailure(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
    val code: Int? = null,
) : RuntimeException(message, cause) {
    enum class Kind {
        START, INITIALIZE, TRANSPORT, PROTOCOL, LIMIT, UNSUPPORTED, CLOSED,
        STALE_DOCUMENT, INVALID_POSITION, TIMEOUT, REMOTE
    }
}

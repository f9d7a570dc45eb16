/*
 * Pairs a session's lifecycle phase with an optional failure, which defaults to none.
 */
package com.altatix.languageserver

public data class SessionStatus(val phase: Phase, val failure: LanguageServerFailure? = null) {
    public enum class Phase { INITIALIZING, READY, CLOSING, CLOSED, FAILED }
}

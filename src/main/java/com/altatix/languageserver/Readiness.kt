package com.altatix.languageserver

/**
 * IDLE is not busy, and task and problem stay null.
 */
data class Readiness(val busy: Boolean, val task: String? = null, val problem: String? = null) {
    companion object { val IDLE = Readiness(false) }
}

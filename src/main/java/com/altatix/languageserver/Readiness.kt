package com.altatix.languageserver

import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * IDLE is not busy, and task and problem stay null.
 */
data class Readiness(val busy: Boolean, val task: String? = null, val problem: String? = null) {
    companion object { val IDLE = Readiness(false) }
}

/**
 * True once readiness is not busy and stays not busy for [settle]; false when [timeout] runs out
 * first.
 */
internal suspend fun StateFlow<Readiness>.awaitReadyIn(timeout: Duration, settle: Duration): Boolean =
    withTimeoutOrNull(timeout) {
        do first { !it.busy } while (withTimeoutOrNull(settle) { first { it.busy } } != null)
        true
    } ?: false

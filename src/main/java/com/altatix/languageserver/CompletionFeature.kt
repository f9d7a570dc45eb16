/*
 * Completion settings: a set of trigger characters and a resolve flag.
 */
package com.altatix.languageserver

data class CompletionFeature(
    val triggerCharacters: Set<String>,
    val resolve: Boolean
)

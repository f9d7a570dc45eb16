/*
 * Pairs a document uri and version with its list of navigation targets.
 */
package com.altatix.languageserver

data class NavigationResult(
    val uri: String,
    val version: Int,
    val targets: List<NavigationTarget>,
)

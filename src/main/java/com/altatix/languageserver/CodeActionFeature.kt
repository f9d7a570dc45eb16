/*
 * Holds a single flag saying whether code actions support resolving.
 */
package com.altatix.languageserver

data class CodeActionFeature(val resolve: Boolean)

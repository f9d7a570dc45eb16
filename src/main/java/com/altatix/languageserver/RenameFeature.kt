/*
 * Holds a single prepare flag as an immutable value with data-class equality.
 */
package com.altatix.languageserver

data class RenameFeature(val prepare: Boolean)

/*
 * Pairs the trigger and retrigger character sets for signature help.
 */
package com.altatix.languageserver

data class SignatureHelpFeature(
  val triggerCharacters: Set<String>,
  val retriggerCharacters: Set<String>,
)

/*
 * Holds a mutable status type and message, both null until assigned.
 */
package com.altatix.languageserver

class StatusReport {
  var type: String? = null
  var message: String? = null
}

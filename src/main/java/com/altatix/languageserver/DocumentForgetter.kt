package com.altatix.languageserver

/** [SessionClient.forget] as a function value. */
internal val SessionClient.documentForgetter: (String) -> Unit
    get() = ::forget

package com.altatix.languageserver

/** [OpenDocuments.holds] as a function value. */
internal val OpenDocuments.documentHolder: (String) -> Boolean
    get() = ::holds

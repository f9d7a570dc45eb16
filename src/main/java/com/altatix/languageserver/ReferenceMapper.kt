package com.altatix.languageserver

import org.eclipse.lsp4j.Location

/** [Locations.ofList] for `textDocument/references`. */
internal val Locations.referenceMapper: (List<Location>) -> List<NavigationTarget>
    get() = this::ofList

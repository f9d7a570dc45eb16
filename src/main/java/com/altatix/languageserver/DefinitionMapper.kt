package com.altatix.languageserver

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** [Locations.ofEither] for `textDocument/definition`. */
internal val Locations.definitionMapper: (Either<List<Location>, List<LocationLink>>) -> List<NavigationTarget>
    get() = this::ofEither

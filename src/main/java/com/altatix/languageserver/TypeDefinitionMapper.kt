package com.altatix.languageserver

import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** [Locations.ofEither] for `textDocument/typeDefinition`. */
internal val Locations.typeDefinitionMapper: (Either<List<Location>, List<LocationLink>>) -> List<NavigationTarget>
    get() = this::ofEither

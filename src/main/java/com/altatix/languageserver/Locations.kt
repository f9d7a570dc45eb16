/*
 * Turns location results from a language server into checked NavigationTarget values. Each entry
 * goes through target, which needs an absolute URI and well-formed ranges, with the selection
 * inside the full range; entries that fail become null. valid then drops the nulls and raises a
 * PROTOCOL failure only when a non-empty response lost every entry.
 */
package com.altatix.languageserver

import java.net.URI
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either

object Locations {
    /**
     * A null result gives an empty list, not an error. Plain Location entries use their range as
     * the selection as well.
     */
    fun ofEither(result: Either<out List<Location>, out List<LocationLink>>?): List<NavigationTarget> {
        val links: List<NavigationTarget?> = when {
            result == null -> emptyList()
            result.isLeft -> result.left.map { target(it.uri, it.range, it.range) }
            else -> result.right.map { target(it.targetUri, it.targetRange, it.targetSelectionRange, it.originSelectionRange) }
        }
        return valid(links)
    }

    fun ofList(locations: List<Location>?): List<NavigationTarget> =
        valid((locations ?: emptyList()).map { target(it.uri, it.range, it.range) })

    fun place(uri: String?, range: Range?, selection: Range?): NavigationTarget? = target(uri, range, selection)

    /**
     * For example, three rejected candidates out of three throw, two out of three return the one
     * survivor, and an empty input returns empty.
     */
    private fun valid(candidates: List<NavigationTarget?>): List<NavigationTarget> {
        val valid = candidates.filterNotNull()
        // Every returned location was rejected, so the response is treated as malformed.
        if (valid.isEmpty() && candidates.isNotEmpty()) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.PROTOCOL, "Language server returned no valid source location")
        }
        return valid
    }

    private fun target(
        uri: String?,
        range: Range?,
        selection: Range?,
        origin: Range? = null,
    ): NavigationTarget? {
        // A URI string that fails to parse counts as not absolute instead of throwing.
        val absolute = uri != null && runCatching { URI(uri).isAbsolute }.getOrDefault(false)
        // The origin is checked only when present, and it is not compared with the target range.
        if (!absolute || !valid(range) || !valid(selection) || origin?.let(::valid) == false) return null
        // The selection has to lie within the full range.
        if (!before(range!!.start, selection!!.start) || !before(selection.end, range.end)) return null
        return NavigationTarget(uri!!, range, selection, origin)
    }

    private fun valid(value: Range?): Boolean =
        value != null && value.start != null && value.end != null && value.start.line >= 0 &&
            value.start.character >= 0 && value.end.character >= 0 && before(value.start, value.end)

    /**
     * The comparison allows equality, so a zero-width range such as (3,5)-(3,5) passes.
     */
    private fun before(a: Position, b: Position): Boolean =
        a.line < b.line || a.line == b.line && a.character <= b.character
}

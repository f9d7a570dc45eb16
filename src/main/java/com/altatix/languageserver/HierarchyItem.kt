/*
 * Wraps lsp4j type-hierarchy and call-hierarchy items in one normalized form. Both `of` factories
 * hand their fields to a shared builder, which checks the location through Locations.place and
 * returns null if it fails. The builder also keeps the lsp4j item, so the typed accessors can hand
 * it back later.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TypeHierarchyItem

class HierarchyItem private constructor(
    val name: String,
    val detail: String?,
    val kind: String,
    val uri: String,
    val range: Range,
    val selectionRange: Range,
    internal val source: Any,
) {
    /**
     * Returns the kept item only if it is a TypeHierarchyItem and null otherwise; `call` works the
     * same way for CallHierarchyItem.
     */
    internal val type: TypeHierarchyItem? get() = source as? TypeHierarchyItem
    internal val call: CallHierarchyItem? get() = source as? CallHierarchyItem

    override fun toString(): String =
        "HierarchyItem($kind $name at $uri:${selectionRange.start.line})"

    companion object {
        fun of(item: TypeHierarchyItem?): HierarchyItem? = item?.let {
            make(it.name, it.detail, it.kind?.name, it.uri, it.range, it.selectionRange, it)
        }

        fun of(item: CallHierarchyItem?): HierarchyItem? = item?.let {
            make(it.name, it.detail, it.kind?.name, it.uri, it.range, it.selectionRange, it)
        }

        private fun make(
            name: String?,
            detail: String?,
            kind: String?,
            uri: String?,
            range: Range?,
            selection: Range?,
            source: Any,
        ): HierarchyItem? {
            val place = Locations.place(uri, range, selection) ?: return null
            // A missing name becomes empty and a blank detail becomes null. The kind is
            // lowercased, for example Method becomes method, and falls back to unknown when
            // absent.
            return HierarchyItem(name.orEmpty(), detail?.takeIf { it.isNotBlank() }, kind?.lowercase() ?: "unknown", place.uri, place.range, place.selectionRange, source)
        }
    }
}

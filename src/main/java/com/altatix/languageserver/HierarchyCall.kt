/*
 * Pairs a hierarchy item with a list of lsp4j ranges.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

data class HierarchyCall(val item: HierarchyItem, val ranges: List<Range>)

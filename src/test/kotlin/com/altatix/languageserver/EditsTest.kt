/*
 * Runs two requests that produce edits against clangd-19 and applies the returned edits to the
 * original text with TextEdits.apply, so a test passes only when every range lands exactly.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Code actions and renames computed by clangd-19, applied with [TextEdits]. */
class EditsTest {
    @Test
    fun `a code action's command runs and the edits it applied come back`() {
        val text = "int main() {\n  auto number = 40 + 2;\n  return number;\n}\n"
        clangd { session, dir ->
            val doc = session.parsed(dir.uri("a.cpp"), text)
            // The cursor sits one character into the auto keyword, where the deduced-type action
            // is offered; session.edit runs its command and returns the edits that were applied.
            val place = at(text, "uto")
            val action = session.codeActions(doc, Range(place, place)).single { it.right?.title == "Replace with deduced type" }
            val edits = session.edit(action)!!.single()
            assertEquals(doc.uri, edits.uri)
            assertEquals(text.replace("auto", "int"), TextEdits.apply(text, edits.edits))
        }
    }

    @Test
    fun rename() {
        val text = "int twice(int value) { return value * 2; }\nint four = twice(2);\n"
        clangd { session, dir ->
            val doc = session.parsed(dir.uri("a.cpp"), text)
            // A shift of 2 puts the cursor inside twice at its call site. prepareRename is
            // expected to report the whole identifier, with its range starting at the call.
            val prepared = session.prepareRename(doc, at(text, "twice(2)", 2))!!
            assertEquals("twice", prepared.placeholder)
            assertEquals(at(text, "twice(2)"), prepared.range!!.start)
            val plan = session.rename(doc, at(text, "twice(2)", 2), "doubled")!!
            assertEquals(text.replace("twice", "doubled"), TextEdits.apply(text, plan.documents.single().edits))
        }
    }
}

package com.talratra.android.data

import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.data.chat.ChatStreamMerger
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatStreamMergerTest {
    private val merger = ChatStreamMerger()

    private fun delta(props: Map<String, Any?>, path: String? = null, action: String? = null, type: String = "") =
        ChatMessage(type = type, props = props, delta = true, deltaPath = path, deltaAction = action)

    @Test
    fun appendConcatenatesTextAndAnEmptyTypeKeepsTheFirst() {
        merger.applyDelta("c", "m", ChatMessage(type = "text", props = mapOf("content" to "Hel")))
        val (type, props) = merger.applyDelta("c", "m", delta(mapOf("content" to "lo")))
        assertEquals("text", type)
        assertEquals("Hello", props["content"])
    }

    @Test
    fun mergeSetAndReplaceAtPaths() {
        merger.applyDelta("c", "m", ChatMessage(type = "tool", props = mapOf("args" to mapOf("a" to 1, "b" to 2))))
        merger.applyDelta("c", "m", delta(mapOf("args" to mapOf("b" to 3, "c" to 4)), action = "merge"))
        merger.applyDelta("c", "m", delta(mapOf("args" to mapOf("a" to "x")), path = "args.a", action = "set"))
        val (_, merged) = merger.applyDelta("c", "m", delta(mapOf("status" to "done"), action = "set"))
        assertEquals(mapOf("a" to "x", "b" to 3, "c" to 4), merged["args"])
        assertEquals("done", merged["status"])
        val (_, replaced) = merger.applyDelta("c", "m", delta(mapOf("only" to true), action = "replace"))
        assertEquals(mapOf("only" to true), replaced)
    }

    @Test
    fun indexedPathsReachIntoListsInsideProps() {
        val steps = listOf(mapOf("text" to "a", "done" to false), mapOf("text" to "b", "done" to false))
        merger.applyDelta("c", "m", ChatMessage(type = "todo", props = mapOf("steps" to steps)))
        merger.applyDelta("c", "m", delta(mapOf("steps" to listOf(null, mapOf("text" to "c"))), path = "steps[1].text"))
        val (_, props) = merger.applyDelta("c", "m", delta(mapOf("steps" to listOf(mapOf("text" to "z", "done" to true))), path = "steps[0]", action = "set"))
        assertEquals(listOf(mapOf("text" to "z", "done" to true), mapOf("text" to "bc", "done" to false)), props["steps"])
    }

    @Test
    fun aFullChunkDropsWhatWasMerged() {
        merger.applyDelta("c", "m", ChatMessage(type = "text", props = mapOf("content" to "old", "x" to 1)))
        val (_, props) = merger.applyDelta("c", "m", ChatMessage(type = "text", props = mapOf("content" to "new")))
        assertEquals(mapOf("content" to "new"), props)
    }

    @Test
    fun childDeltasCollectUnderTheParent() {
        merger.applyChildDelta("c", "p", "k1", ChatMessage(type = "text", props = mapOf("content" to "a")))
        val children = merger.applyChildDelta("c", "p", "k1", delta(mapOf("content" to "b"), type = "text"))
        assertEquals(1, children.size)
        assertEquals("ab", children[0].props?.get("content"))
    }
}

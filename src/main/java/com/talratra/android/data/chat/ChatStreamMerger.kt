/*
 * Accumulates streamed chat message chunks into per-chat, per-message state and returns the merged
 * type and props after each chunk. A two-level map keyed by chat id, then message id, holds a
 * MergedState for each message. applyDelta either resets that state from a full chunk or passes a
 * delta to one of four action handlers, which reach nested values through dotted paths with
 * optional list indexes. Child messages are merged like any other message, then mirrored as plain
 * maps into the parent's "__children" prop. The clear methods drop state, so a later chunk for a
 * cleared id starts from scratch.
 */
package com.talratra.android.data.chat

class ChatStreamMerger {
    /**
     * Outer key is the chat id, inner key the message id; entries stay until clearMessage,
     * clearChat or clear removes them.
     */
    private val cache = mutableMapOf<String, MutableMap<String, MergedState>>()

    /**
     * Both fields are changed in place by every apply call, so one instance per message carries
     * the whole accumulated result.
     */
    data class MergedState(var type: String = "", val props: MutableMap<String, Any> = mutableMapOf())

    fun applyDelta(chatId: String, messageId: String, chunk: ChatMessage): Pair<String, Map<String, Any>> {
        val msgCache = cache.getOrPut(chatId) { mutableMapOf() }
        // A new state takes the chunk's type only when the message id is first seen.
        val state = msgCache.getOrPut(messageId) { MergedState(type = chunk.type) }

        // A later chunk with an empty type keeps the type already stored.
        if (chunk.type.isNotEmpty()) state.type = chunk.type

        // A non-delta chunk is a full snapshot: props are replaced, not merged, and null props
        // leave the state empty.
        if (!chunk.delta) {
            state.props.clear()
            chunk.props?.let { state.props.putAll(it.toDeepMutableMap()) }
            // toMap copies only the top level, so nested maps and lists in the result are still
            // the objects held in the cache.
            return state.type to state.props.toMap()
        }

        val path = chunk.deltaPath ?: ""
        // With no path the action works on top-level keys; with no action the chunk is appended.
        val action = chunk.deltaAction ?: "append"

        // An unknown action changes nothing, but the current state is still returned.
        when (action) {
            "append" -> applyAppend(state, path, chunk.props?.toDeepMutableMap())
            "merge" -> applyMerge(state, path, chunk.props?.toDeepMutableMap())
            "replace" -> applyReplace(state, path, chunk.props?.toDeepMutableMap())
            "set" -> applySet(state, path, chunk.props?.toDeepMutableMap())
        }

        return state.type to state.props.toMap()
    }

    /**
     * Unlike a non-delta applyDelta, this sets the type even when the new one is empty, and it
     * returns nothing.
     */
    fun applyTypeChange(chatId: String, messageId: String, newMsg: ChatMessage) {
        val msgCache = cache.getOrPut(chatId) { mutableMapOf() }
        val state = msgCache.getOrPut(messageId) { MergedState() }
        state.type = newMsg.type
        state.props.clear()
        newMsg.props?.let { state.props.putAll(it.toDeepMutableMap()) }
    }

    fun applyChildDelta(chatId: String, parentMessageId: String, childMessageId: String, chunk: ChatMessage): List<ChatMessage> {
        // The child's state is stored under its own message id in the same chat map as its parent.
        val (mergedType, mergedProps) = applyDelta(chatId, childMessageId, chunk)

        val childMsg = ChatMessage(
            type = mergedType,
            props = mergedProps,
            messageId = childMessageId,
            delta = chunk.delta,
        )

        val msgCache = cache.getOrPut(chatId) { mutableMapOf() }
        val parentState = msgCache.getOrPut(parentMessageId) { MergedState() }
        // Stored children are rebuilt from their maps; an entry without a String "type" is
        // dropped.
        val existingChildren = (parentState.props["__children"] as? List<*>)?.mapNotNull {
            @Suppress("UNCHECKED_CAST")
            mapToChatMessage(it as Map<String, Any>)
        } ?: emptyList()

        val updatedChildren = existingChildren.toMutableList()
        // A child already present is replaced where it stands, keeping the order; an unknown child
        // is appended.
        val idx = updatedChildren.indexOfLast { it.messageId == childMessageId }
        if (idx >= 0) {
            updatedChildren[idx] = childMsg
        } else {
            updatedChildren.add(childMsg)
        }

        // Each child is flattened into one map; its props come after "type" and "message_id", so a
        // prop with either key wins.
        parentState.props["__children"] = updatedChildren.map { child ->
            mapOf<String, Any?>("type" to child.type, "message_id" to child.messageId) +
            (child.props ?: emptyMap())
        }

        return updatedChildren
    }

    fun clearMessage(chatId: String, messageId: String?) {
        // A null message id does nothing.
        if (messageId == null) return
        cache[chatId]?.remove(messageId)
    }

    fun clearChat(chatId: String) {
        cache.remove(chatId)
    }

    fun clear() { cache.clear() }

    /**
     * At top level, strings and lists concatenate and other values overwrite, e.g. "Hel" then "lo"
     * gives "Hello". Under a path only strings concatenate, and the new value is read from the
     * chunk at that same path, so a chunk without it changes nothing.
     */
    private fun applyAppend(state: MergedState, path: String, newProps: Map<String, Any>?) {
        if (newProps == null) return
        if (path.isEmpty()) {
            for ((k, v) in newProps) {
                val existing = state.props[k]
                state.props[k] = when {
                    existing is String && v is String -> existing + v
                    existing is List<*> && v is List<*> -> existing + v
                    else -> v
                }
            }
        } else {
            val existing = getByPath(state.props, path)
            val newVal = getByPath(newProps, path) ?: return
            val merged = when {
                existing is String && newVal is String -> existing + newVal
                else -> newVal
            }
            setByPath(state.props, path, merged)
        }
    }

    /**
     * At top level, maps are deep-merged and lists concatenated; under a path only maps merge, and
     * any other value replaces the old one.
     */
    private fun applyMerge(state: MergedState, path: String, newProps: Map<String, Any>?) {
        if (newProps == null) return
        if (path.isEmpty()) {
            for ((k, v) in newProps) {
                val existing = state.props[k]
                state.props[k] = when {
                    existing is Map<*, *> && v is Map<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val existingMap = existing as Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        val newMap = v as Map<String, Any>
                        deepMerge(existingMap, newMap)
                    }

                    existing is List<*> && v is List<*> -> existing + v
                    else -> v
                }
            }
        } else {
            val existing = getByPath(state.props, path)
            val newVal = getByPath(newProps, path) ?: return
            val merged = when {
                existing is Map<*, *> && newVal is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val existingMap = existing as Map<String, Any>
                    @Suppress("UNCHECKED_CAST")
                    val newMap = newVal as Map<String, Any>
                    deepMerge(existingMap, newMap)
                }
                else -> newVal
            }
            setByPath(state.props, path, merged)
        }
    }

    /**
     * An empty path swaps out every prop, so keys missing from the chunk are lost.
     */
    private fun applyReplace(state: MergedState, path: String, newProps: Map<String, Any>?) {
        if (newProps == null) return
        if (path.isEmpty()) {
            state.props.clear()
            state.props.putAll(newProps)
        } else {
            val newVal = getByPath(newProps, path) ?: return
            setByPath(state.props, path, newVal)
        }
    }

    /**
     * Differs from replace only at top level: state {a:1,b:2} with set {b:3} gives {a:1,b:3},
     * where replace gives {b:3}.
     */
    private fun applySet(state: MergedState, path: String, newProps: Map<String, Any>?) {
        if (newProps == null) return
        if (path.isEmpty()) {
            state.props.putAll(newProps)
        } else {
            val newVal = getByPath(newProps, path) ?: return
            setByPath(state.props, path, newVal)
        }
    }

    private fun getByPath(obj: Map<String, Any>, path: String): Any? {
        var current: Any? = obj
        // Each part is "name" or "name[n]": "name[n]" takes element n of the list under name. A
        // missing key or index yields null.
        for (part in path.split(".")) {
            val (key, index) = parsePart(part)
            // On a list the part's key is ignored and only its index is used, so a part without an
            // index yields null there.
            current = when (current) {
                is Map<*, *> -> current[key].let { if (index != null && it is List<*>) it.getOrNull(index) else it }
                is List<*> -> index?.let { current.getOrNull(it) }
                else -> null
            }
        }
        return current
    }

    @Suppress("UNCHECKED_CAST")
    private fun setByPath(obj: MutableMap<String, Any>, path: String, value: Any) {
        val parts = path.split(".")
        var current: Any? = obj
        for (i in parts.indices) {
            val (key, index) = parsePart(parts[i])
            if (i == parts.lastIndex) {
                when (current) {
                    is MutableMap<*, *> -> {
                        val map = current as MutableMap<String, Any?>
                        val list = map[key]
                        if (index != null && list is MutableList<*>) (list as MutableList<Any?>)[index] = value else map[key] = value
                    }
                    is MutableList<*> -> (current as MutableList<Any?>)[index!!] = value
                }
            } else {
                when (current) {
                    is MutableMap<*, *> -> {
                        val map = current as MutableMap<String, Any?>
                        val existing = map[key]
                        // With an index, the walk enters that element of the list stored under the
                        // key.
                        if (index != null && existing is List<*>) {
                            current = existing.getOrNull(index)
                        } else if (existing is MutableMap<*, *>) {
                            current = existing as MutableMap<String, Any?>
                        } else if (existing is Map<*, *>) {
                            // 转换为可变 Map，并写回父级，确保后续 setByPath 能修改
                            val mutableMap = existing.toDeepMutableMap()
                            map[key] = mutableMap
                            current = mutableMap
                        } else {
                            val newMap = mutableMapOf<String, Any?>()
                            map[key] = newMap
                            current = newMap
                        }
                    }
                    is Map<*, *> -> {
                        // 当前层是不可变 Map，转换为可变 Map，写回父级
                        val mutableMap = (current as Map<String, Any?>).toDeepMutableMap()
                        current = mutableMap
                        // For parts [a, b, c] at i = 2 this is "a.b", the path of the map just
                        // copied, so the copy replaces it in obj.
                        val parentPath = parts.take(i).joinToString(".")
                        setByPath(obj, parentPath, mutableMap)
                    }
                    is List<*> -> {
                        val list = current as List<Any?>
                        // A null element or a part without an index throws here.
                        current = list[index!!]!!
                    }
                }
            }
        }
    }

    /**
     * Nested maps are copied recursively, but lists are copied one level only, so maps inside them
     * stay as they were. Non-String keys are turned into strings.
     */
    private fun Map<*, *>.toDeepMutableMap(): MutableMap<String, Any> {
        return entries.associateTo(mutableMapOf()) { (k, v) ->
            (k as? String ?: k.toString()) to when (v) {
                is Map<*, *> -> v.toDeepMutableMap()
                is List<*> -> v.toMutableList()
                else -> v as Any
            }
        }
    }

    private fun parsePart(part: String): Pair<String, Int?> {
        // A part is word characters with an optional [digits] suffix, e.g. "items[2]" gives
        // ("items", 2). With no suffix the second group is empty and toIntOrNull gives null; a
        // part that doesn't match is used whole as the key.
        val re = Regex("""^(\w+)(?:\[(\d+)])?$""")
        val match = re.matchEntire(part) ?: return part to null
        return match.groupValues[1] to match.groupValues.getOrNull(2)?.toIntOrNull()
    }

    /**
     * The overlay wins, except that nested maps recurse and lists concatenate: base {a:{x:1},
     * l:[1]} with overlay {a:{y:2}, l:[2]} gives {a:{x:1,y:2}, l:[1,2]}.
     */
    private fun deepMerge(base: Map<String, Any>, overlay: Map<String, Any>): MutableMap<String, Any> {
        val result = base.toMutableMap()
        for ((k, v) in overlay) {
            val existing = result[k]
            result[k] = when {
                existing is Map<*, *> && v is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val existingMap = existing as Map<String, Any>
                    @Suppress("UNCHECKED_CAST")
                    val overlayMap = v as Map<String, Any>
                    deepMerge(existingMap, overlayMap)
                }

                existing is List<*> && v is List<*> -> (existing + v).toMutableList()
                else -> v
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToChatMessage(map: Map<String, Any>): ChatMessage? {
        // A map without a String "type" gives null, which the caller drops.
        val type = map["type"] as? String ?: return null
        val props = map.filterKeys { it != "type" && it != "message_id" }
        // A child with no props left after filtering gets null props.
        return ChatMessage(type, props.ifEmpty { null }, messageId = map["message_id"] as? String)
    }
}

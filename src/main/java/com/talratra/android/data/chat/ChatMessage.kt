/*
 * Models one chat message decoded by Moshi: declared fields map to snake_case JSON keys, while the
 * untyped props map is read by getters that cast with as?, so a missing key or a value of another
 * type gives null. The children and assistant fields live outside the constructor, so copy()
 * resets them to null; withChildren and withAssistant each copy the message and then set only one
 * of them.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen builds the adapter, and constructor defaults fill in any keys the JSON lacks.
 */
@JsonClass(generateAdapter = true)
data class ChatMessage(
    val type: String = "",
    val props: Map<String, Any?>? = null,
    @Json(name = "ui_id") val uiId: String? = null,
    @Json(name = "chunk_id") val chunkId: String? = null,
    @Json(name = "message_id") val messageId: String? = null,
    @Json(name = "block_id") val blockId: String? = null,
    @Json(name = "thread_id") val threadId: String? = null,
    @Json(name = "assistant_id") val assistantId: String? = null,
    @Json(name = "assistant_name") val assistantName: String? = null,
    @Json(name = "assistant_avatar") val assistantAvatar: String? = null,
    val delta: Boolean = false,
    @Json(name = "delta_path") val deltaPath: String? = null,
    @Json(name = "delta_action") val deltaAction: String? = null,
    @Json(name = "type_change") val typeChange: Boolean = false,
    val metadata: MessageMetadata? = null,
) {
    // 附加字段 (非 JSON)
    @Transient var children: List<ChatMessage>? = null
    // 不参与序列化，也不随 copy() 复制，由 withAssistant 挂载
    @Transient var assistant: AssistantInfo? = null

    /** props.content (String) */
    val content: String?
        get() = props?.get("content") as? String

    /** 将 props.content 解析为结构化内容块 */
    val contentParts: List<ContentPart>?
        get() = parseContentParts(props?.get("content"))

    /** 如果 content 是纯字符串则直接返回，否则从 contentParts 中提取纯文本并以换行拼接；结果为空时返回 null。 */
    val contentText: String?
        get() = content ?: contentParts?.mapNotNull { it.text }?.joinToString("\n")?.takeIf { it.isNotEmpty() }

    /** props.message (String) */
    val messageTxt: String?
        get() = props?.get("message") as? String

    /** props.name (String) */
    val name: String?
        get() = props?.get("name") as? String

    /** props.arguments (String) */
    val arguments: String?
        get() = props?.get("arguments") as? String

    /** props.tool (String, 工具名) */
    val toolName: String?
        get() = props?.get("tool") as? String

    /** props.summary (String) */
    val summary: String?
        get() = props?.get("summary") as? String

    /**
     * Reads props["status"]; a non-string value yields null rather than an error.
     */
    val status: String?
        get() = props?.get("status") as? String

    /**
     * Reads the snake_case key "semantic_type", not "semanticType".
     */
    val semanticType: String?
        get() = props?.get("semantic_type") as? String

    /** props.subagent_type (String) */
    val subagentType: String?
        get() = props?.get("subagent_type") as? String

    /** props.input (Any) */
    val input: Any?
        get() = props?.get("input")

    /**
     * Converts metadata.sequence to Long; a missing metadata or sequence gives 0L.
     */
    val sequence: Long
        get() = metadata?.sequence?.toLong() ?: 0L

    /**
     * The copy drops any attached assistant, so call withAssistant after this to keep both.
     */
    fun withChildren(children: List<ChatMessage>?): ChatMessage = copy().also { it.children = children }

    /**
     * Likewise drops children, so attaching children afterwards with withChildren loses this
     * assistant.
     */
    fun withAssistant(info: AssistantInfo?): ChatMessage = copy().also { it.assistant = info }
}

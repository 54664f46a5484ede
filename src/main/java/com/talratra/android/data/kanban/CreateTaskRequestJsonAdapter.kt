/*
 * Reads and writes CreateTaskRequest as a JSON object with snake_case keys, mapping each to its
 * camelCase property. fromJson scans keys through the options table, skips unknown ones, and fails
 * when assistant_id is null or absent; the four other values may be null or missing and then stay
 * null. toJson emits the five keys in a fixed order. Both string adapters come from the Moshi
 * instance at construction.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CreateTaskRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CreateTaskRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("title",
        "assistant_id", "board_id", "column_id", "chat_id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "title",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "assistantId",
    )

    /**
     * Capacity 39 is the 21-character prefix plus 17 for the class name plus the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("CreateTaskRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CreateTaskRequest {
        var title: String? = null
        var assistantId: String? = null
        var boardId: String? = null
        var columnId: String? = null
        var chatId: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes follow the options order, title at 0 through chat_id at 4; -1 means a key
            // outside that list.
            when (reader.selectName(options)) {
                0 -> title = nullableStringAdapter.fromJson(reader)
                // An explicit JSON null for assistant_id throws at once, naming both the property
                // and the JSON key.
                1 -> assistantId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "assistantId",
                        "assistant_id",
                        reader,
                    )
                2 -> boardId = nullableStringAdapter.fromJson(reader)
                3 -> columnId = nullableStringAdapter.fromJson(reader)
                4 -> chatId = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing assistant_id can only be known once every key is consumed, so that error is
        // raised here rather than in the loop.
        return CreateTaskRequest(
            title = title,
            assistantId = assistantId
                ?: throw Util.missingProperty(
                    "assistantId",
                    "assistant_id",
                    reader
            ),
            boardId = boardId,
            columnId = columnId,
            chatId = chatId,
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateTaskRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        // Null properties go out as JSON null; whether the key itself is kept depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("assistant_id")
        stringAdapter.toJson(writer, value.assistantId)
        writer.name("board_id")
        nullableStringAdapter.toJson(writer, value.boardId)
        writer.name("column_id")
        nullableStringAdapter.toJson(writer, value.columnId)
        writer.name("chat_id")
        nullableStringAdapter.toJson(writer, value.chatId)
        writer.endObject()
    }
}

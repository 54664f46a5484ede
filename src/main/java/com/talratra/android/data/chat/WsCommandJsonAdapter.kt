/*
 * Converts WsCommand to and from JSON objects by hand, using Moshi's streaming reader and writer
 * in the layout Moshi's code generator uses for such adapters. The constructor gets one delegate
 * adapter per field shape from the given Moshi. fromJson and toJson then route each field through
 * those adapters. While reading, a bit mask records which optional keys appeared. That mask
 * decides between the plain constructor and a default-argument constructor, which is found by
 * reflection and cached across calls.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WsCommandJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WsCommand>() {
    /**
     * selectName returns indexes 0 to 8 in this order, so the when branches in fromJson must
     * change along with it; assistant_id is the JSON key for assistantId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "locale",
        "since",
        "before",
        "limit",
        "messages",
        "assistant_id",
        "model",
        "metadata",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "locale")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "since")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "limit")

    private val nullableListOfMapOfStringAnyAdapter: JsonAdapter<List<Map<String,
        @JvmSuppressWildcards Any?>>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                Types.newParameterizedType(Map::class.java, String::class.java,
                    Any::class.java)), emptySet(), "messages")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String,
        @JvmSuppressWildcards Any?>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                Any::class.java), emptySet(), "metadata")

    /**
     * Caches the default-argument constructor found on first use; volatile makes a stored value
     * visible to other threads, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<WsCommand>? = null

    /**
     * Capacity 31 is the exact length of GeneratedJsonAdapter(WsCommand): 21 plus 9 plus 1
     * characters.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("WsCommand").append(')')
    }

    override fun fromJson(reader: JsonReader): WsCommand {
        var type: String? = null
        var locale: String? = null
        var since: Long? = null
        var before: String? = null
        var limit: Int? = null
        var messages: List<Map<String, Any?>>? = null
        var assistantId: String? = null
        var model: String? = null
        var metadata: Map<String, Any?>? = null
        // Starts with every bit set; each optional field read clears its own bit (locale is bit 1,
        // through metadata at bit 8), while bit 0 for type is never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped, name and value alike, so extra fields in the
                    // payload do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for type fails here, while an absent type fails only at
                // construction below; a repeated key simply overwrites the earlier value.
                0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                1 -> {
                    locale = nullableStringAdapter.fromJson(reader)
                    // A key that is present with a JSON null still clears the bit, so the null is
                    // passed on rather than the default.
                    mask0 = mask0 and (0x00000002.inv())
                }
                2 -> {
                    since = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000004.inv())
                }
                3 -> {
                    before = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000008.inv())
                }
                4 -> {
                    limit = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000010.inv())
                }
                5 -> {
                    messages = nullableListOfMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000020.inv())
                }
                6 -> {
                    assistantId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000040.inv())
                }
                7 -> {
                    model = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000080.inv())
                }
                8 -> {
                    metadata = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (0x00000100.inv())
                }
            }
        }
        reader.endObject()
        // All optional properties were present, so the primary constructor can be used directly.
        if (mask0 == 0xfffffe01.toInt()) {
            return WsCommand(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                locale = locale,
                since = since,
                before = before,
                limit = limit,
                messages = messages,
                assistantId = assistantId,
                model = model,
                metadata = metadata,
            )
        } else {
            // Looks up the synthetic constructor that takes the nine fields plus the mask and a
            // marker, and stores it so later calls skip the reflection.
            val localConstructor = constructorRef ?: WsCommand::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Long::class.javaObjectType,
                String::class.java, Int::class.javaObjectType, List::class.java, String::class.java,
                String::class.java, Map::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Each set bit in mask0 tells the constructor to use that parameter's default instead
            // of the value passed; the trailing null fills the marker slot.
            return localConstructor.newInstance(
                type ?: throw Util.missingProperty("type", "type", reader),
                locale,
                since,
                before,
                limit,
                messages,
                assistantId,
                model,
                metadata,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: WsCommand?) {
        // Null input is rejected instead of being written; callers who want JSON null must use the
        // nullSafe wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every key is written, nulls included; whether a null pair appears in the output depends
        // on the writer's serializeNulls setting, since Moshi's writer drops null values by
        // default.
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("locale")
        nullableStringAdapter.toJson(writer, value_.locale)
        writer.name("since")
        nullableLongAdapter.toJson(writer, value_.since)
        writer.name("before")
        nullableStringAdapter.toJson(writer, value_.before)
        writer.name("limit")
        nullableIntAdapter.toJson(writer, value_.limit)
        writer.name("messages")
        nullableListOfMapOfStringAnyAdapter.toJson(writer, value_.messages)
        writer.name("assistant_id")
        nullableStringAdapter.toJson(writer, value_.assistantId)
        writer.name("model")
        nullableStringAdapter.toJson(writer, value_.model)
        writer.name("metadata")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.metadata)
        writer.endObject()
    }
}

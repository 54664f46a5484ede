/*
 * Converts SessionGroup to and from JSON objects with the keys label, key and chats. Reading walks
 * the object once and matches each name against a fixed option list. It hands each value to a
 * nested adapter and clears one bit of a mask per field seen. The final mask decides between the
 * plain constructor and Kotlin's synthetic constructor, which fills in defaults. Writing always
 * emits all three keys in order, and the reflective constructor is looked up lazily and cached in
 * a volatile field shared across calls.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionGroupJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionGroup>() {
    /**
     * Order matters: selectName returns the index into this list, so 0 is label, 1 is key and 2 is
     * chats.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("label", "key", "chats")

    /**
     * This one adapter serves both label and key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "label")

    private val listOfChatSessionAdapter: JsonAdapter<List<ChatSession>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ChatSession::class.java),
        emptySet(), "chats")

    @Volatile
    private var constructorRef: Constructor<SessionGroup>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("SessionGroup").append(')')
    }

    override fun fromJson(reader: JsonReader): SessionGroup {
        var label: String? = null
        var key: String? = null
        var chats: List<ChatSession>? = null
        // Starts with all bits set; bit 0, 1 or 2 is cleared when label, key or chats is read, so
        // a bit still set marks a missing field.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    label = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("label",
                        "label", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",
                        reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    chats = listOfChatSessionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("chats", "chats", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
            }
        }
        reader.endObject()
        // -8 is -1 with its low three bits cleared, meaning all three fields came from the JSON
        // and no default is needed.
        if (mask0 == -8) {
            return SessionGroup(
                label = label as String,
                key = key as String,
                chats = chats as List<ChatSession>
            )
        } else {
            // Example: JSON without key leaves mask0 = -1 & ~1 & ~4 = -6, with bit 1 still set, so
            // the synthetic constructor substitutes the default empty string for key.
            val localConstructor: Constructor<SessionGroup> = this.constructorRef ?:
                SessionGroup::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                label,
                key,
                chats,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SessionGroup?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("label")
        stringAdapter.toJson(writer, value_.label)
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("chats")
        listOfChatSessionAdapter.toJson(writer, value_.chats)
        writer.endObject()
    }
}

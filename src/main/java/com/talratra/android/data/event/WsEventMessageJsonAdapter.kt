/*
 * Converts WsEventMessage to and from JSON with Moshi. It matches the three known keys by index
 * through options and hands each value to an adapter for its type. fromJson records in a bit mask
 * which keys appeared. If all three were seen, it calls the normal constructor. Otherwise it
 * passes the mask to Kotlin's synthetic default-argument constructor, so the class's own defaults
 * fill the gaps. toJson always writes all three keys in a fixed order.
 */
package com.talratra.android.data.event

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WsEventMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WsEventMessage>() {

    /**
     * The order here fixes the indices that selectName returns: 0 is type, 1 is timestamp and 2 is
     * data.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "timestamp", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timestamp")
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "data",
        )

    /**
     * Caches the reflective constructor lookup; volatile makes a reference stored by one thread
     * visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<WsEventMessage>? = null

    override fun fromJson(reader: JsonReader): WsEventMessage {
        var type: String? = null
        var timestamp: Long? = 0L
        var data: Map<String, Any?>? = null
        // Each cleared bit marks a property that was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys (-1) are skipped together with their values. A repeated key overwrites
            // the earlier value and leaves its bit cleared.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    // An explicit JSON null for type throws instead of falling back to the
                    // default.
                    type = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("type", "type", reader)
                    // Clears bit 0, so a payload with only type leaves mask0 at 0xFFFFFFFE, which
                    // is -2.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    timestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    // A null data is accepted, and its bit is still cleared, so it counts as
                    // present.
                    data = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
            }
        }
        reader.endObject()

        // All three low bits are cleared only when every key appeared, so no defaults are needed.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            return WsEventMessage(type!!, timestamp!!, data)
        }

        // Some properties were missing: use the synthetic constructor that applies the defaults.
        val constructor = constructorRef ?: WsEventMessage::class.java
            .getDeclaredConstructor(
                String::class.java,
                java.lang.Long.TYPE,
                Map::class.java,
                Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            .also { constructorRef = it }
        // Bits still set in mask0 tell the synthetic constructor which arguments to replace with
        // defaults. The trailing null fills the marker parameter. With mask -2, timestamp becomes
        // 0 and data becomes null.
        return constructor.newInstance(type, timestamp, data, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: WsEventMessage?) {
        if (value_ == null) {
            // A null value is rejected instead of being written as JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type"); stringAdapter.toJson(writer, value_.type)
        writer.name("timestamp"); longAdapter.toJson(writer, value_.timestamp)
        writer.name("data"); nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("WsEventMessage").append(')')
    }
}

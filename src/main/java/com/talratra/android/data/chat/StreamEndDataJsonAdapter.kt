/*
 * Converts StreamEndData to and from JSON objects keyed by snake_case names. The delegate adapters
 * are fetched from the given Moshi once, at construction, and both directions share them. fromJson
 * matches each name against options by index, decodes the value with the delegate for its type,
 * and records in a bitmask which properties appeared. It then builds the result directly, or
 * through the cached reflective constructor from getConstructor, which fills defaults for absent
 * properties.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [StreamEndData]
 */
class StreamEndDataJsonAdapter(moshi: Moshi) : JsonAdapter<StreamEndData>() {
    /**
     * The index of each name here must match its branch in fromJson and the bit that branch
     * clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "context_id",
        "request_id",
        "timestamp",
        "duration_ms",
        "status",
        "error",
        "usage",
        "metadata"
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "contextId")
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "durationMs")
    private val nullableUsageInfoAdapter: JsonAdapter<UsageInfo?> =
        moshi.adapter(UsageInfo::class.java, emptySet(), "usage")
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(),
            "metadata"
        )

    override fun fromJson(reader: JsonReader): StreamEndData {
        var contextId: String? = null
        var requestId: String? = null
        var timestamp: String? = null
        var durationMs: Long? = null
        var status: String? = null
        var error: String? = null
        var usage: UsageInfo? = null
        var metadata: Map<String, Any>? = null
        // Every bit starts set, and reading a property clears its bit, so a set bit among the low
        // eight marks an absent property. An explicit JSON null still clears the bit. A repeated
        // key overwrites the earlier value.
        var mask0 = 0.inv()

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, and that name and its value are
            // skipped.
            when (reader.selectName(options)) {
                0 -> { contextId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x1.inv() }
                1 -> { requestId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x2.inv() }
                2 -> { timestamp = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x4.inv() }
                3 -> { durationMs = nullableLongAdapter.fromJson(reader); mask0 = mask0 and 0x8.inv() }
                4 -> { status = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x10.inv() }
                5 -> { error = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x20.inv() }
                6 -> { usage = nullableUsageInfoAdapter.fromJson(reader); mask0 = mask0 and 0x40.inv() }
                7 -> { metadata = nullableMapOfStringAnyAdapter.fromJson(reader); mask0 = mask0 and 0x80.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // All eight properties present: no defaults needed
        if (mask0 == 0xffffff00.toInt()) {
            return StreamEndData(
                contextId = contextId,
                requestId = requestId,
                timestamp = timestamp,
                durationMs = durationMs,
                status = status,
                error = error,
                usage = usage,
                metadata = metadata
            )
        } else {
            // For example, if only context_id and status arrived, bits 0x1 and 0x10 are cleared,
            // giving 0xFFFFFFEE, and the constructor applies the declared defaults for the other
            // six properties. The trailing null fills the marker parameter.
            return getConstructor().newInstance(
                contextId, requestId, timestamp, durationMs, status, error, usage, metadata,
                mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: StreamEndData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All eight names are written even when their value is null. Whether null entries reach
        // the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("context_id"); nullableStringAdapter.toJson(writer, value_.contextId)
        writer.name("request_id"); nullableStringAdapter.toJson(writer, value_.requestId)
        writer.name("timestamp"); nullableStringAdapter.toJson(writer, value_.timestamp)
        writer.name("duration_ms"); nullableLongAdapter.toJson(writer, value_.durationMs)
        writer.name("status"); nullableStringAdapter.toJson(writer, value_.status)
        writer.name("error"); nullableStringAdapter.toJson(writer, value_.error)
        writer.name("usage"); nullableUsageInfoAdapter.toJson(writer, value_.usage)
        writer.name("metadata"); nullableMapOfStringAnyAdapter.toJson(writer, value_.metadata)
        writer.endObject()
    }

    /**
     * Volatile, so a constructor stored by one thread is visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<StreamEndData>? = null

    private fun getConstructor(): Constructor<StreamEndData> {
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // These types must match the Kotlin defaults constructor exactly: the eight property
            // types, then an int mask, then the marker class. Otherwise getDeclaredConstructor
            // throws NoSuchMethodException.
            val paramTypes = arrayOf<Class<*>>(
                String::class.java,      // contextId
                String::class.java,      // requestId
                String::class.java,      // timestamp
                Long::class.javaObjectType, // durationMs
                String::class.java,      // status
                String::class.java,      // error
                UsageInfo::class.java,   // usage
                Map::class.java,         // metadata
                Int::class.javaPrimitiveType!!, // mask0
                Util.DEFAULT_CONSTRUCTOR_MARKER!! // default marker
            )

            // Two threads may both reach this lookup. Each stores a constructor with the same
            // signature, so the later write does not change results.
            localConstructor = StreamEndData::class.java.getDeclaredConstructor(*paramTypes)
            constructorRef = localConstructor
        }
        return localConstructor!!
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(StreamEndData)"
    }
}

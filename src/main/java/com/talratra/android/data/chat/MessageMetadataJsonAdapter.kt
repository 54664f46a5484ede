/*
 * Reads and writes MessageMetadata as a JSON object with Moshi. Reading matches keys against a
 * fixed option list, passes each value to a nullable per-type adapter, and records in a bitmask
 * which fields appeared. The mask then picks either the plain constructor or a cached reflective
 * default-argument constructor. Writing emits the four keys in a fixed order, and one string
 * adapter serves both trace_id and request_id.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<MessageMetadata>() {
    /**
     * The order matters: selectName returns the index in this list, so 0 to 3 must line up with
     * the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("timestamp", "sequence", "trace_id", "request_id")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(
        Long::class.javaObjectType, emptySet(), "timestamp"
    )

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(
        Int::class.javaObjectType, emptySet(), "sequence"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java, emptySet(), "traceId"
    )

    @Volatile
    private var constructorRef: Constructor<MessageMetadata>? = null

    override fun toString(): String {
        val sb = StringBuilder(37)
        sb.append("GeneratedJsonAdapter(").append("MessageMetadata").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): MessageMetadata {
        var timestamp: Long? = null
        var sequence: Int? = null
        var traceId: String? = null
        var requestId: String? = null
        // Starts with all bits set, and reading a field clears its own bit (1, 2, 4 or 8), so a
        // bit still set means the key was absent and the default is used. An explicit JSON null
        // still clears the bit and yields null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values instead of causing an
                    // error.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    timestamp = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    sequence = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    traceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    requestId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // All four properties were present: call the primary constructor directly
        if (mask0 == 0xfffffff0.toInt()) {
            return MessageMetadata(
                timestamp = timestamp,
                sequence = sequence,
                traceId = traceId,
                requestId = requestId
            )
        } else {
            var constructorRef_ = this.constructorRef
            if (constructorRef_ == null) {
                // Kotlin's default-argument constructor takes the four values, an int mask and a
                // marker, and it defaults each parameter whose mask bit is set. Example: if only
                // "timestamp" is present, mask0 is -2 (0xfffffffe), so sequence, traceId and
                // requestId take their defaults.
                constructorRef_ = MessageMetadata::class.java.getDeclaredConstructor(
                    Long::class.javaObjectType,
                    Int::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER )
                this.constructorRef = constructorRef_
            }
            // The trailing null fills the marker parameter.
            return constructorRef_.newInstance(
                timestamp,
                sequence,
                traceId,
                requestId,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MessageMetadata?) {
        // Null values are rejected here; callers that need to write null must wrap the adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written with their JSON names, not the Kotlin property names, in the same order
        // as the options list.
        writer.beginObject()
        writer.name("timestamp")
        nullableLongAdapter.toJson(writer, value_.timestamp)
        writer.name("sequence")
        nullableIntAdapter.toJson(writer, value_.sequence)
        writer.name("trace_id")
        nullableStringAdapter.toJson(writer, value_.traceId)
        writer.name("request_id")
        nullableStringAdapter.toJson(writer, value_.requestId)
        writer.endObject()
    }
}

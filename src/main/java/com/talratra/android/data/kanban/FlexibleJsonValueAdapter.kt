/*
 * Turns a JSON value that may be a string, an object or an array into one Kotlin String. A string
 * is read through the wrapped string adapter, while an object or array is rebuilt as compact JSON
 * text by a recursive walk that consumes it token by token. A JSON null gives null, and any other
 * top-level token, such as a number or boolean, is skipped and also gives null. Writing always
 * emits a JSON string, so an object read in goes back out as quoted text, not as a nested object.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Moshi adapter for API fields that may be either [String] or a JSON object/array.
 */
internal class FlexibleJsonValueAdapter(
    private val stringAdapter: JsonAdapter<String>,
) : JsonAdapter<String>() {
    /**
     * peek only looks at the next token, so each branch still has to consume the whole value
     * itself.
     */
    override fun fromJson(reader: JsonReader): String? = when (reader.peek()) {
        JsonReader.Token.STRING -> stringAdapter.fromJson(reader)
        JsonReader.Token.BEGIN_OBJECT,
        JsonReader.Token.BEGIN_ARRAY,
        -> readAsJsonString(reader)
        JsonReader.Token.NULL -> reader.nextNull<String>()
        else -> {
            // Skipping keeps the reader positioned after this value even though nothing is
            // returned for it.
            reader.skipValue()
            null
        }
    }

    override fun toJson(writer: JsonWriter, value: String?) {
        if (value == null) writer.nullValue() else stringAdapter.toJson(writer, value)
    }

    private fun readAsJsonString(reader: JsonReader): String {
        return buildString {
            appendValue(reader, this)
        }
    }

    /**
     * Each call consumes exactly one complete value and appends its text, recursing into members
     * of objects and elements of arrays.
     */
    private fun appendValue(reader: JsonReader, sb: StringBuilder) {
        when (reader.peek()) {
            JsonReader.Token.BEGIN_OBJECT -> {
                sb.append("{")
                reader.beginObject()
                var first = true
                while (reader.hasNext()) {
                    // The comma goes before every entry except the first, so no trailing comma is
                    // written.
                    if (!first) sb.append(",")
                    first = false
                    sb.append("\"").append(reader.nextName()).append("\":")
                    appendValue(reader, sb)
                }
                reader.endObject()
                sb.append("}")
            }
            JsonReader.Token.BEGIN_ARRAY -> {
                sb.append("[")
                reader.beginArray()
                var first = true
                while (reader.hasNext()) {
                    if (!first) sb.append(",")
                    first = false
                    appendValue(reader, sb)
                }
                reader.endArray()
                sb.append("]")
            }
            JsonReader.Token.STRING -> {
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again.
                sb.append("\"").append(reader.nextString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"")
            }
            JsonReader.Token.NULL -> {
                reader.nextNull<String>()
                sb.append("null")
            }
            JsonReader.Token.NUMBER -> {
                val value = reader.nextDouble()
                // Whole numbers lose their decimal part, so 3.0 gives "3" and 2.5 stays "2.5";
                // 1e20 is outside the Long range, toLong saturates, the comparison fails and
                // "1.0E20" is written.
                if (value == value.toLong().toDouble() && !value.isInfinite()) {
                    sb.append(value.toLong())
                } else {
                    sb.append(value)
                }
            }
            JsonReader.Token.BOOLEAN -> sb.append(reader.nextBoolean())
            else -> reader.skipValue()
        }
    }
}

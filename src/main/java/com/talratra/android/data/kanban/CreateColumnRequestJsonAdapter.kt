/*
 * Converts CreateColumnRequest to and from a JSON object with keys name, icon and color. fromJson
 * reads keys in any order through the options table, skips unknown ones and fails if name is null
 * or absent, while icon and color stay null when missing. toJson emits the three keys in a fixed
 * order. Both string adapters are taken from the Moshi instance once, at construction, and serve
 * both directions.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CreateColumnRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CreateColumnRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "icon", "color")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "name",
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "icon",
    )

    /**
     * Capacity 41 fits the 21-character prefix, the 19-character class name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("CreateColumnRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CreateColumnRequest {
        var name: String? = null
        var icon: String? = null
        var color: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the key's index in options (0 to 2), or -1 for an unknown key; a
            // repeated key overwrites its earlier value.
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "name",
                        "name",
                        reader,
                    )
                1 -> icon = nullableStringAdapter.fromJson(reader)
                2 -> color = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // name is checked only after the whole object is read, since until endObject it could
        // still appear later in the object.
        return CreateColumnRequest(
            name = name
                ?: throw Util.missingProperty("name",
                "name", reader),
            icon = icon,
            color = color,
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateColumnRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("icon")
        nullableStringAdapter.toJson(writer, value.icon)
        writer.name("color")
        nullableStringAdapter.toJson(writer, value.color)
        writer.endObject()
    }
}

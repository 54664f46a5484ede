/*
 * Converts UpdateBoardRequest to and from a JSON object with the keys name, icon and color, all
 * handled as nullable strings through one shared string adapter. fromJson records in a bit mask
 * which keys appeared. It then calls the plain constructor, or, if any key was missing, the
 * default-argument constructor found by reflection and cached in constructorRef.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateBoardRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UpdateBoardRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "icon", "color")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Looked up on the first partial object, then reused; two threads may each look it up before
     * one stores it.
     */
    @Volatile
    private var constructorRef: Constructor<UpdateBoardRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(UpdateBoardRequest)"

    override fun fromJson(reader: JsonReader): UpdateBoardRequest {
        var name: String? = null
        var icon: String? = null
        var color: String? = null
        // All bits start set, and reading a key clears its bit (name 1, icon 2, color 4). A key
        // sent as JSON null still clears its bit, and a repeated key overwrites the earlier value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    icon = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    color = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 is -1 with the three low bits cleared, so this branch needs every key present. For
        // {"name":"A"} mask0 ends as -2, so the reflective path below runs.
        if (mask0 == -8) {
            return UpdateBoardRequest(
                name = name,
                icon = icon,
                color = color
            )
        }
        val localConstructor: Constructor<UpdateBoardRequest> =
            this.constructorRef ?: UpdateBoardRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The bits still set (2 and 4 in that example) make Kotlin's default-argument constructor
        // use UpdateBoardRequest's own defaults for icon and color; the final null fills the
        // marker parameter.
        return localConstructor.newInstance(name, icon, color, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: UpdateBoardRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written each time; whether null fields appear as null or are left out
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("icon")
        nullableStringAdapter.toJson(writer, value.icon)
        writer.name("color")
        nullableStringAdapter.toJson(writer, value.color)
        writer.endObject()
    }
}

/*
 * Converts AgentUses to and from JSON. fromJson reads each known key into a local, skips unknown
 * keys and records in a bit mask which keys appeared. If all five appeared it calls the normal
 * constructor; otherwise it calls Kotlin's default-argument constructor through reflection, so
 * missing keys take their declared defaults. toJson writes all five keys in a fixed order.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AgentUsesJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AgentUses>() {
    /**
     * Positions here match the when branches in fromJson: index 0 is default and index 4 is
     * search.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("default", "title", "prompt", "vision", "search")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "default")

    /**
     * The reflective constructor is looked up once and reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<AgentUses>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("AgentUses").append(')')
    }

    override fun fromJson(reader: JsonReader): AgentUses {
        var default: String? = null
        var title: String? = null
        var prompt: String? = null
        var vision: String? = null
        var search: String? = null

        // Each bit starts set and is cleared when its key is read, from bit 0 for default up to
        // bit 4 for search. A key with an explicit JSON null still clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names are dropped along with their whole value, so extra server
                    // fields do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    default = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    prompt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    vision = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }

                4 -> {
                    search = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
            }
        }

        reader.endObject()
        // -1 with the five low bits cleared is -32, which means every key was present. If only
        // title is sent, the mask is -1 and not 2, which is -3, so the else branch runs.
        if (mask0 == -32) {
            return AgentUses(
                default
                , title
                , prompt
                , vision
                , search
            )
        } else {
            // The signature is the five strings plus the int mask and marker that Kotlin adds for
            // default arguments. A set bit makes that parameter use its default.
            val localConstructor: Constructor<AgentUses> = constructorRef ?:
                AgentUses::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java,
                    String::class.java, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { constructorRef = it }
            return localConstructor.newInstance(
                default,
                title,
                prompt,
                vision,
                search,
                mask0,
                null
            )
        }
    }

    /**
     * Null input throws instead of writing JSON null. Whether null fields appear depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: AgentUses?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("default")
        nullableStringAdapter.toJson(writer, value_.default)

        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)

        writer.name("prompt")
        nullableStringAdapter.toJson(writer, value_.prompt)

        writer.name("vision")
        nullableStringAdapter.toJson(writer, value_.vision)

        writer.name("search")
        nullableStringAdapter.toJson(writer, value_.search)

        writer.endObject()
    }
}

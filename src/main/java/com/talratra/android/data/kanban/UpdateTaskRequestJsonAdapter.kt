/*
 * Converts UpdateTaskRequest to and from JSON for ten optional keys: eight strings, one boolean
 * and one string list. fromJson reads keys in any order, skips unknown ones and tracks in a bit
 * mask which of the ten it saw. That mask picks between the plain constructor and a reflective
 * call to the default-argument constructor, which is cached in constructorRef. toJson always
 * writes all ten keys in a fixed order using the same three value adapters.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateTaskRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UpdateTaskRequest>() {
    /**
     * The position of each key is the index selectName returns, so it must match the when branches
     * and the bit each branch clears: title is 0 and bit 1, summary is 9 and bit 512.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title", "pinned", "priority",
        "tags", "assistant_id", "computer_id", "computer_mode", "sandbox_type", "instruction",
        "summary")

    /**
     * One adapter serves all eight string fields; the "title" argument is only the label passed to
     * Moshi.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")

    /**
     * Uses the boxed Boolean type, so a JSON null decodes to null rather than failing as a
     * primitive would.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "pinned")

    /**
     * Built for List<String> so each element goes through Moshi's string handling.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "tags")

    /**
     * Stays null until an object with a missing key is read; concurrent first reads may each look
     * it up.
     */
    @Volatile
    private var constructorRef: Constructor<UpdateTaskRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(UpdateTaskRequest)"

    override fun fromJson(reader: JsonReader): UpdateTaskRequest {
        var title: String? = null
        var pinned: Boolean? = null
        var priority: String? = null
        var tags: List<String>? = null
        var assistantId: String? = null
        var computerId: String? = null
        var computerMode: String? = null
        var sandboxType: String? = null
        var instruction: String? = null
        var summary: String? = null
        // Each of the ten bits starts set and is cleared when its key is read, even if the value
        // is JSON null. A set bit therefore means the key was absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    pinned = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    priority = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    tags = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    assistantId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    computerId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    computerMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    sandboxType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    instruction = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    summary = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1024 is -1 with bits 0 to 9 cleared, so every key was present. For
        // {"pinned":true,"tags":[]} only bits 2 and 8 are cleared, giving -11, and the reflective
        // path runs.
        if (mask0 == -1024) {
            return UpdateTaskRequest(
                title = title,
                pinned = pinned,
                priority = priority,
                tags = tags,
                assistantId = assistantId,
                computerId = computerId,
                computerMode = computerMode,
                sandboxType = sandboxType,
                instruction = instruction,
                summary = summary
            )
        }
        // The parameter types must follow the property order, then the Int mask and the marker
        // class. pinned uses the boxed Boolean class to match the nullable property.
        val localConstructor: Constructor<UpdateTaskRequest> =
            this.constructorRef ?: UpdateTaskRequest::class.java.getDeclaredConstructor(
                String::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                List::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Bits still set in mask0 make the constructor use the declared null default for those
        // fields. Since every default here is null, the result equals passing the collected nulls
        // directly.
        return localConstructor.newInstance(
            title,
            pinned,
            priority,
            tags,
            assistantId,
            computerId,
            computerMode,
            sandboxType,
            instruction,
            summary,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: UpdateTaskRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Absent and explicitly null fields look the same here, so the JSON written does not keep
        // the distinction fromJson used when choosing a constructor.
        writer.beginObject()
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("pinned")
        nullableBooleanAdapter.toJson(writer, value.pinned)
        writer.name("priority")
        nullableStringAdapter.toJson(writer, value.priority)
        writer.name("tags")
        nullableListOfStringAdapter.toJson(writer, value.tags)
        writer.name("assistant_id")
        nullableStringAdapter.toJson(writer, value.assistantId)
        writer.name("computer_id")
        nullableStringAdapter.toJson(writer, value.computerId)
        writer.name("computer_mode")
        nullableStringAdapter.toJson(writer, value.computerMode)
        writer.name("sandbox_type")
        nullableStringAdapter.toJson(writer, value.sandboxType)
        writer.name("instruction")
        nullableStringAdapter.toJson(writer, value.instruction)
        writer.name("summary")
        nullableStringAdapter.toJson(writer, value.summary)
        writer.endObject()
    }
}

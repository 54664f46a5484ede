/*
 * Converts MoveTaskRequest to and from JSON with Moshi. Reading matches each name against a fixed
 * options table, skips unknown names and records in a bit mask which defaulted fields were
 * present. If both board_id and position appeared, the primary constructor is called directly.
 * Otherwise a reflective constructor that takes the mask is used, so Kotlin applies the defaults
 * for the missing fields. Writing emits all three names in a fixed order and passes nulls on to
 * the nullable adapters.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class MoveTaskRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MoveTaskRequest>() {
    /**
     * Option indices 0, 1 and 2 are the branch numbers that selectName returns in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("board_id", "column_id",
        "position")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "boardId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "columnId")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "position")

    /**
     * This is filled on the first use of the defaults path; concurrent first calls may each look
     * it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<MoveTaskRequest>? = null

    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("MoveTaskRequest").append(')') }

    override fun fromJson(reader: JsonReader): MoveTaskRequest {
        var boardId: String? = null
        var columnId: String? = null
        var position: Int? = null
        // All bits start set; bit 0 (boardId) and bit 2 (position) are cleared when their names
        // are read, and columnId has no bit because it has no default.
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
                    boardId = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is an explicit null, because the key
                    // was present.
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    // An explicit null for column_id fails at once, because the field is non-null.
                    columnId = stringAdapter.fromJson(reader) ?: throw unexpectedNull("columnId",
                            "column_id", reader)
                }
                2 -> {
                    position = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (4.inv())
                }
            }
        }
        reader.endObject()
        // -1 and ~1 gives 0xFFFFFFFE, then and ~4 gives 0xFFFFFFFA, so this holds only when both
        // board_id and position were seen.
        if (mask0 == 0xFFFFFFFA.toInt()) {
            if (columnId == null) {
                throw missingProperty("columnId", "column_id", reader)
            }
            return MoveTaskRequest(
                boardId = boardId,
                columnId = columnId,
                position = position
            )
        } else {
            // Parameters are the three fields, the int mask and a marker; each set bit makes
            // Kotlin use that parameter's default, so with only column_id present the mask stays
            // -1 and boardId and position become null.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<MoveTaskRequest> = this.constructorRef ?:
                MoveTaskRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Integer::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // A missing column_id still fails here, before any reflective call.
            return localConstructor.newInstance(
                boardId,
                columnId ?: throw missingProperty("columnId", "column_id", reader),
                position,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MoveTaskRequest?) {
        // A null top-level value is rejected; a caller that needs one must wrap this adapter with
        // nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("board_id")
        nullableStringAdapter.toJson(writer, value_.boardId)

        writer.name("column_id")
        stringAdapter.toJson(writer, value_.columnId)

        writer.name("position")
        nullableIntAdapter.toJson(writer, value_.position)

        writer.endObject()
    }
}

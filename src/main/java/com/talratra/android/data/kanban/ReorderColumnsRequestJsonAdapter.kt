/*
 * Converts ReorderColumnsRequest to and from JSON with Moshi, based on a single required
 * column_ids key. The list itself is read and written by a Moshi adapter for List<String>, which
 * is looked up once when this adapter is built. Unknown names are skipped. Because the field has
 * no default, the object is always built through its primary constructor.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class ReorderColumnsRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ReorderColumnsRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("column_ids")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "columnIds")

    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("ReorderColumnsRequest").append(')') }

    override fun fromJson(reader: JsonReader): ReorderColumnsRequest {
        var columnIds: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null for column_ids fails at once, because the field is
                    // non-null.
                    columnIds = listOfStringAdapter.fromJson(reader) ?: throw
                            unexpectedNull("columnIds", "column_ids", reader)
                }
            }
        }
        reader.endObject()
        // An absent key fails only after the object is closed; an empty list is accepted.
        return ReorderColumnsRequest(
            columnIds = columnIds ?: throw missingProperty("columnIds", "column_ids", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ReorderColumnsRequest?) {
        // A null top-level value is rejected; a caller that needs one must wrap this adapter with
        // nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("column_ids")
        listOfStringAdapter.toJson(writer, value_.columnIds)

        writer.endObject()
    }
}

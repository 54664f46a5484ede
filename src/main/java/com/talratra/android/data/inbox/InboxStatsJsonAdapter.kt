package com.talratra.android.data.inbox

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InboxStatsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InboxStats>() {
  private val options: JsonReader.Options = JsonReader.Options.of("all", "bookmarked", "input",
      "completed", "failed", "archived")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "all")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("InboxStats").append(')') }

  override fun fromJson(reader: JsonReader): InboxStats {
    // Absent keys keep the declared default of 0.
    val counts = IntArray(6)
    reader.beginObject()
    while (reader.hasNext()) {
      val index = reader.selectName(options)
      if (index == -1) {
        reader.skipName()
        reader.skipValue()
      } else {
        val name = options.strings()[index]
        counts[index] = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(name, name, reader)
      }
    }
    reader.endObject()
    return InboxStats(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5])
  }

  override fun toJson(writer: JsonWriter, value_: InboxStats?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    val values = listOf(value_.all, value_.bookmarked, value_.input, value_.completed,
        value_.failed, value_.archived)
    options.strings().forEachIndexed { i, name ->
      writer.name(name)
      intAdapter.toJson(writer, values[i])
    }
    writer.endObject()
  }
}

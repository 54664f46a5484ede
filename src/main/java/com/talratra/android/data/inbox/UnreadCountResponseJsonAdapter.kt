package com.talratra.android.data.inbox

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UnreadCountResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UnreadCountResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "total")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("UnreadCountResponse").append(')') }

  override fun fromJson(reader: JsonReader): UnreadCountResponse {
    var total: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> total = nullableIntAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UnreadCountResponse(total = total)
  }

  override fun toJson(writer: JsonWriter, value_: UnreadCountResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    nullableIntAdapter.toJson(writer, value_.total)
    writer.endObject()
  }
}

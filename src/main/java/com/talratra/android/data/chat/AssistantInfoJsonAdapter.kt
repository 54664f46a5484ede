/*
 * Reads and writes AssistantInfo as a JSON object with assistant_id, name and avatar keys, all
 * nullable strings. fromJson records the keys it finds in a bitmask. When all three are present it
 * calls the constructor directly; otherwise it uses the cached default-arguments constructor, so
 * missing keys fall back to null.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AssistantInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AssistantInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("assistant_id", "name", "avatar")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "assistantId")

  @Volatile
  private var constructorRef: Constructor<AssistantInfo>? = null

  override fun fromJson(reader: JsonReader): AssistantInfo? {
    var assistantId: String? = null
    var name: String? = null
    var avatar: String? = null
    // Bits 1, 2 and 4 are cleared when assistant_id, name and avatar are read, even when the value
    // read is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          assistantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          avatar = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes the whole value of an unrecognised key, nested objects included, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -8, the mask with all three bits cleared. Example: a body with only "name"
    // gives -1 and ~2, which leaves bits 1 and 4 set, so assistantId and avatar take their null
    // defaults.
    return if (mask0 == 0xfffffff8.toInt()) {
      AssistantInfo(
        assistantId = assistantId,
        name = name,
        avatar = avatar
      )
    } else {
      val localConstructor: Constructor<AssistantInfo> = this.constructorRef ?:
          AssistantInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          assistantId,
          name,
          avatar,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AssistantInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assistant_id")
    nullableStringAdapter.toJson(writer, value_.assistantId)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("avatar")
    nullableStringAdapter.toJson(writer, value_.avatar)
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("AssistantInfo").append(')')
  }
}

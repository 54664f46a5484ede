/*
 * Reads and writes UsageInfo as a JSON object with three optional integer token counts, all
 * handled by one nullable Int adapter. fromJson records in a bitmask which keys appeared. When all
 * three appeared it calls the constructor directly. Otherwise it calls a cached reflective
 * constructor so the absent counts keep their declared defaults. toJson writes all three keys.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class UsageInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UsageInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("prompt_tokens", "completion_tokens",
      "total_tokens")

  /**
   * Uses the boxed Integer type, so a JSON null decodes to a null count.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "promptTokens")

  @Volatile
  private var constructorRef: Constructor<UsageInfo>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("UsageInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): UsageInfo {
    var promptTokens: Int? = null
    var completionTokens: Int? = null
    var totalTokens: Int? = null
    // Bits 0 to 2 stand for prompt_tokens, completion_tokens and total_tokens. Each key read
    // clears its bit, even when the value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          promptTokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          completionTokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          totalTokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three bits were cleared. If only total_tokens arrives, the mask is
    // 0xfffffffb, so bits 0 and 1 stay set and the reflective path gives promptTokens and
    // completionTokens their defaults.
    return if (mask0 == 0xfffffff8.toInt()) {
      UsageInfo(
        promptTokens = promptTokens,
        completionTokens = completionTokens,
        totalTokens = totalTokens
      )
    } else {
      val localConstructor = constructorRef ?: UsageInfo::class.java.getDeclaredConstructor(
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { constructorRef = it }
      localConstructor.newInstance(
          promptTokens,
          completionTokens,
          totalTokens,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: UsageInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("prompt_tokens")
    nullableIntAdapter.toJson(writer, value_.promptTokens)
    writer.name("completion_tokens")
    nullableIntAdapter.toJson(writer, value_.completionTokens)
    writer.name("total_tokens")
    nullableIntAdapter.toJson(writer, value_.totalTokens)
    writer.endObject()
  }
}

/*
 * Reads and writes StreamStartData as a JSON object with snake_case keys, using Moshi adapters
 * obtained once from the given Moshi for strings, AssistantInfo and the metadata map. fromJson
 * copies each recognised key into a local and records in a bitmask which keys appeared. It then
 * builds the object either directly or through a cached reflective constructor that lets absent
 * properties take their declared defaults. toJson writes all seven keys in a fixed order.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class StreamStartDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<StreamStartData>() {
  /**
   * Order matters: selectName returns the position in this list, so index 0 is context_id and
   * index 6 is metadata, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("context_id", "request_id",
      "timestamp", "chat_id", "trace_id", "assistant", "metadata")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "contextId")

  private val nullableAssistantInfoAdapter: JsonAdapter<AssistantInfo?> =
      moshi.adapter<AssistantInfo?>(AssistantInfo::class.java, emptySet(), "assistant")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "metadata")

  /**
   * Holds the reflective constructor once it has been looked up. It is volatile so a lookup done
   * on one thread is seen by others, and a race between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<StreamStartData>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("StreamStartData").append(')')
    }

  override fun fromJson(reader: JsonReader): StreamStartData {
    var contextId: String? = null
    var requestId: String? = null
    var timestamp: String? = null
    var chatId: String? = null
    var traceId: String? = null
    var assistant: AssistantInfo? = null
    var metadata: Map<String, Any>? = null
    // Starts with every bit set. Each key read clears its own bit, from bit 0 for context_id
    // through bit 6 for metadata, even when its value is JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          contextId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          requestId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          timestamp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          chatId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          traceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          assistant = nullableAssistantInfoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          metadata = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All seven low bits cleared means every key was present, so the primary constructor gets
    // every value. Example: if only context_id and chat_id are present, bits 0 and 3 are cleared
    // from -1, giving 0xfffffff6, so the else branch runs.
    return if (mask0 == 0xffffff80.toInt()) {
      StreamStartData(
        contextId = contextId,
        requestId = requestId,
        timestamp = timestamp,
        chatId = chatId,
        traceId = traceId,
        assistant = assistant,
        metadata = metadata
      )
    } else {
      // Kotlin's default-arguments constructor takes the seven values, then the mask, whose set
      // bits mark parameters to fill with their declared defaults, then a marker argument passed
      // as null.
      val localConstructor = constructorRef ?: StreamStartData::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, AssistantInfo::class.java, Map::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { constructorRef = it }
      localConstructor.newInstance(
          contextId,
          requestId,
          timestamp,
          chatId,
          traceId,
          assistant,
          metadata,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: StreamStartData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("context_id")
    nullableStringAdapter.toJson(writer, value_.contextId)
    writer.name("request_id")
    nullableStringAdapter.toJson(writer, value_.requestId)
    writer.name("timestamp")
    nullableStringAdapter.toJson(writer, value_.timestamp)
    writer.name("chat_id")
    nullableStringAdapter.toJson(writer, value_.chatId)
    writer.name("trace_id")
    nullableStringAdapter.toJson(writer, value_.traceId)
    writer.name("assistant")
    nullableAssistantInfoAdapter.toJson(writer, value_.assistant)
    writer.name("metadata")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}

/*
 * Converts ChatMessage objects to and from JSON objects whose snake_case keys map onto its
 * constructor parameters. fromJson reads each known key through a per-type delegate adapter and
 * records in a bitmask which keys appeared. It then builds the object with the ordinary
 * constructor when all fifteen keys appeared, or else through a cached reflective constructor that
 * fills in defaults for the missing ones. toJson writes the same fifteen keys back in a fixed
 * order. The delegates and the key table are built once per adapter instance from the supplied
 * Moshi.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ChatMessageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatMessage>() {
  /**
   * Caches the defaults constructor after the first reflective lookup. Volatile makes a value set
   * by one thread visible to others, though two racing first calls may each look it up.
   */
  @Volatile
  private var constructorRef: Constructor<ChatMessage>? = null

  /**
   * A key's position here is the index selectName returns and the branch number in fromJson, and
   * it also picks the mask bit (index n clears bit n). Reordering or inserting keys must be
   * mirrored in all three places.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type",
      "props",
      "ui_id",
      "chunk_id",
      "message_id",
      "block_id",
      "thread_id",
      "assistant_id",
      "assistant_name",
      "assistant_avatar",
      "delta",
      "delta_path",
      "delta_action",
      "type_change",
      "metadata")

  /**
   * Used only for type, where a JSON null is rejected in fromJson.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "props")

  /**
   * Shared by all ten nullable String properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "uiId")

  /**
   * Shared by delta and typeChange; both reject a JSON null instead of falling back to false.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "delta")

  private val nullableMessageMetadataAdapter: JsonAdapter<MessageMetadata?> =
      moshi.adapter(MessageMetadata::class.java, emptySet(), "metadata")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ChatMessage").append(')') }

  override fun fromJson(reader: JsonReader): ChatMessage {
    var type: String? = null
    var props: Map<String, Any?>? = null
    var uiId: String? = null
    var chunkId: String? = null
    var messageId: String? = null
    var blockId: String? = null
    var threadId: String? = null
    var assistantId: String? = null
    var assistantName: String? = null
    var assistantAvatar: String? = null
    // The preset false only reaches the object when the key is read, because otherwise the mask
    // bit stays set and the constructor's own default applies.
    var delta: Boolean? = false
    var deltaPath: String? = null
    var deltaAction: String? = null
    var typeChange: Boolean? = false
    var metadata: MessageMetadata? = null
    // All bits start set, and reading key n clears bit n, so a set bit tells the defaults
    // constructor to use that parameter's default. A key present with an explicit JSON null still
    // clears its bit, so that null wins over any default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again; the later value replaces the earlier one and clears the same
      // bit.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed whole, nested objects included, so extra fields in the body
          // do not stop parsing.
          reader.skipValue()
        }
        0 -> {
          // An explicit null for type fails the whole parse instead of being stored.
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          props = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          uiId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          chunkId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          messageId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          blockId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          threadId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          assistantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          assistantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          assistantAvatar = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          delta = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delta", "delta",
              reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          deltaPath = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          deltaAction = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          typeChange = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("typeChange",
              "type_change", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          metadata = nullableMessageMetadataAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // 0xffff8000 has its low 15 bits clear, one per key, so this holds only when every key
    // appeared. For example, a body with only type and delta leaves mask0 at 0xfffffbfe and takes
    // the reflective path.
    if (mask0 == 0xffff8000.toInt()) {
      // All parameters with defaults are present, invoke the constructor directly.
      return ChatMessage(
        type = type!!,
        props = props,
        uiId = uiId,
        chunkId = chunkId,
        messageId = messageId,
        blockId = blockId,
        threadId = threadId,
        assistantId = assistantId,
        assistantName = assistantName,
        assistantAvatar = assistantAvatar,
        delta = delta!!,
        deltaPath = deltaPath,
        deltaAction = deltaAction,
        typeChange = typeChange!!,
        metadata = metadata
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ChatMessage> = this.constructorRef ?:
          ChatMessage::class.java.getDeclaredConstructor(String::class.java, Map::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, MessageMetadata::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the declared parameter order, then the mask, then a null marker. Swapping
      // two String arguments would still compile but would put values in the wrong fields.
      return localConstructor.newInstance(
          type,
          props,
          uiId,
          chunkId,
          messageId,
          blockId,
          threadId,
          assistantId,
          assistantName,
          assistantAvatar,
          delta,
          deltaPath,
          deltaAction,
          typeChange,
          metadata,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: ChatMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written in the same order as options; whether null-valued keys appear in the
    // output depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("props")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.props)
    writer.name("ui_id")
    nullableStringAdapter.toJson(writer, value_.uiId)
    writer.name("chunk_id")
    nullableStringAdapter.toJson(writer, value_.chunkId)
    writer.name("message_id")
    nullableStringAdapter.toJson(writer, value_.messageId)
    writer.name("block_id")
    nullableStringAdapter.toJson(writer, value_.blockId)
    writer.name("thread_id")
    nullableStringAdapter.toJson(writer, value_.threadId)
    writer.name("assistant_id")
    nullableStringAdapter.toJson(writer, value_.assistantId)
    writer.name("assistant_name")
    nullableStringAdapter.toJson(writer, value_.assistantName)
    writer.name("assistant_avatar")
    nullableStringAdapter.toJson(writer, value_.assistantAvatar)
    writer.name("delta")
    booleanAdapter.toJson(writer, value_.delta)
    writer.name("delta_path")
    nullableStringAdapter.toJson(writer, value_.deltaPath)
    writer.name("delta_action")
    nullableStringAdapter.toJson(writer, value_.deltaAction)
    writer.name("type_change")
    booleanAdapter.toJson(writer, value_.typeChange)
    writer.name("metadata")
    nullableMessageMetadataAdapter.toJson(writer, value_.metadata)
    writer.endObject()
  }
}

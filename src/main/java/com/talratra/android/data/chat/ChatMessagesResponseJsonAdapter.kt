/*
 * Reads and writes ChatMessagesResponse as a JSON object with a single messages key, delegating
 * the list to an adapter obtained from Moshi. When the key is absent, fromJson falls back to a
 * reflectively found constructor so that the class's empty-list default applies.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ChatMessagesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatMessagesResponse>() {
  /**
   * Looked up on the first parse that lacks messages, then reused.
   */
  @Volatile
  private var constructorRef: Constructor<ChatMessagesResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("messages")

  private val listOfChatMessageAdapter: JsonAdapter<List<ChatMessage>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ChatMessage::class.java),
      emptySet(), "messages")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("ChatMessagesResponse").append(')') }

  override fun fromJson(reader: JsonReader): ChatMessagesResponse {
    var messages: List<ChatMessage>? = null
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
          // An explicit null list fails parsing; only a missing key yields the default.
          messages = listOfChatMessageAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messages",
              "messages", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // Bit 0 is the only tracked bit. 0xfffffffe means messages was read; otherwise mask0 is still
    // -1 and the defaults constructor substitutes emptyList().
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are present, invoke the constructor directly.
      return ChatMessagesResponse(
        messages = messages!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ChatMessagesResponse> = this.constructorRef ?:
          ChatMessagesResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The null passed for messages when the key was missing is ignored, because bit 0 of mask0
      // is still set.
      return localConstructor.newInstance(
          messages,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: ChatMessagesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messages")
    listOfChatMessageAdapter.toJson(writer, value_.messages)
    writer.endObject()
  }
}

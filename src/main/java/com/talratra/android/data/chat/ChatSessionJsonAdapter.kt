/*
 * Converts ChatSession to and from JSON, reading keys in any order into local variables before
 * building the object. fromJson records which defaulted properties were present in a bit mask. If
 * all fifteen were seen, it calls the primary constructor; otherwise it calls Kotlin's synthetic
 * defaults constructor, found by reflection and cached in constructorRef. toJson writes all
 * sixteen keys in a fixed order.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ChatSessionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatSession>() {
  /**
   * Key order fixes the index that selectName returns, and index n matches mask bit n, so
   * reordering keys means changing the when branches and masks to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("chat_id", "title", "assistant_id",
      "assistant_name", "last_connector", "last_workspace", "status", "is_running", "unread_count",
      "last_message_at", "created_at", "updated_at", "is_bookmarked", "is_pinned", "is_read",
      "summary")

  /**
   * Serves chatId, title and status; a null result makes fromJson throw rather than store it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "chatId")

  /**
   * Same String type as stringAdapter, but its null results are kept, for the six optional string
   * fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assistantId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isRunning")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "unreadCount")

  /**
   * Caches the reflective constructor after its first lookup; two racing first calls just look it
   * up twice.
   */
  @Volatile
  private var constructorRef: Constructor<ChatSession>? = null

  /**
   * 33 is the exact length of GeneratedJsonAdapter(ChatSession): 21 + 11 + 1 characters.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ChatSession").append(')') }

  override fun fromJson(reader: JsonReader): ChatSession {
    var chatId: String? = null
    var title: String? = null
    var assistantId: String? = null
    var assistantName: String? = null
    var lastConnector: String? = null
    var lastWorkspace: String? = null
    var status: String? = null
    var isRunning: Boolean? = false
    var unreadCount: Int? = 0
    var lastMessageAt: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var isBookmarked: Boolean? = false
    var isPinned: Boolean? = false
    // This false never reaches the result when is_read is absent: its mask bit stays set, so the
    // constructor applies the default true.
    var isRead: Boolean? = false
    var summary: String? = null
    // A set bit means "use the default", and branch n clears bit n. Bit 0 (chatId) is never
    // cleared, since chatId has no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> chatId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("chatId",
            "chat_id", reader)
        1 -> {
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
          // 0xfffffffd clears bit 1; each later branch clears the next bit up, ending at bit 15
          // for summary.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // An explicit JSON null clears the bit too, giving the same value as an absent key,
          // since the default is null.
          assistantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          assistantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          lastConnector = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          lastWorkspace = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          isRunning = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRunning",
              "is_running", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          unreadCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unreadCount",
              "unread_count", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          lastMessageAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          isBookmarked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBookmarked",
              "is_bookmarked", reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          isPinned = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPinned",
              "is_pinned", reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          isRead = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRead", "is_read",
              reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          summary = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue drops the whole value, nested objects included, so the reader stays on the
          // next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffff0001 means bits 1 to 15 are clear, so every defaulted key was read and each !! below
    // has a value. For example, if only chat_id and title arrive, the mask is 0xfffffffd (-3) and
    // the reflective path runs.
    if (mask0 == 0xffff0001.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return ChatSession(
        chatId = chatId ?: throw Util.missingProperty("chatId", "chat_id", reader),
        title = title!!,
        assistantId = assistantId,
        assistantName = assistantName,
        lastConnector = lastConnector,
        lastWorkspace = lastWorkspace,
        status = status!!,
        isRunning = isRunning!!,
        unreadCount = unreadCount!!,
        lastMessageAt = lastMessageAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        isBookmarked = isBookmarked!!,
        isPinned = isPinned!!,
        isRead = isRead!!,
        summary = summary
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ChatSession> = this.constructorRef ?:
          ChatSession::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // After the sixteen properties come the mask, whose set bits pick the parameters to default,
      // and null for the marker slot. A missing chat_id throws before the call.
      return localConstructor.newInstance(
          chatId ?: throw Util.missingProperty("chatId", "chat_id", reader),
          title,
          assistantId,
          assistantName,
          lastConnector,
          lastWorkspace,
          status,
          isRunning,
          unreadCount,
          lastMessageAt,
          createdAt,
          updatedAt,
          isBookmarked,
          isPinned,
          isRead,
          summary,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every key, nulls included, through nullableStringAdapter; whether null keys appear
   * depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: ChatSession?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("chat_id")
    stringAdapter.toJson(writer, value_.chatId)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("assistant_id")
    nullableStringAdapter.toJson(writer, value_.assistantId)
    writer.name("assistant_name")
    nullableStringAdapter.toJson(writer, value_.assistantName)
    writer.name("last_connector")
    nullableStringAdapter.toJson(writer, value_.lastConnector)
    writer.name("last_workspace")
    nullableStringAdapter.toJson(writer, value_.lastWorkspace)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("is_running")
    booleanAdapter.toJson(writer, value_.isRunning)
    writer.name("unread_count")
    intAdapter.toJson(writer, value_.unreadCount)
    writer.name("last_message_at")
    nullableStringAdapter.toJson(writer, value_.lastMessageAt)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.name("is_bookmarked")
    booleanAdapter.toJson(writer, value_.isBookmarked)
    writer.name("is_pinned")
    booleanAdapter.toJson(writer, value_.isPinned)
    writer.name("is_read")
    booleanAdapter.toJson(writer, value_.isRead)
    writer.name("summary")
    nullableStringAdapter.toJson(writer, value_.summary)
    writer.endObject()
  }
}

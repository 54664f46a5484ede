/*
 * Converts InboxItem values to and from JSON objects whose snake_case keys are listed in options.
 * fromJson reads keys in any order into locals and clears one bit of mask0 for each key it sees.
 * When all 21 keys were present it calls the primary constructor. Otherwise it calls the
 * constructor that takes the mask, which lets InboxItem fill the absent properties itself. toJson
 * writes every property under the same keys, and the three value adapters all come from the Moshi
 * instance passed in.
 */
package com.talratra.android.data.inbox

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InboxItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InboxItem>() {
  /**
   * Key order fixes the index that selectName returns, so mail_id is 0 and inbox_read_at is 20.
   * Each index also picks the mask bit 1 shl index, so reordering this list means renumbering
   * every when branch and bit below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mail_id", "type", "priority",
      "title", "body", "chat_id", "chat_title", "assistant_id", "assistant_name", "workspace_id",
      "workspace_name", "run_status", "source_type", "source_id", "source_name", "created_at",
      "updated_at", "bookmarked", "inbox_pinned", "has_unread", "inbox_read_at")

  /**
   * Non-null String adapter, used only for mail_id. The last argument names the property in errors
   * Moshi raises if it cannot supply an adapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mailId")

  /**
   * Shared by every text key except mail_id, so a JSON null there becomes a null property instead
   * of an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "type")

  /**
   * Used for the three flags. A JSON null for any of them is rejected in fromJson rather than
   * stored.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "bookmarked")

  /**
   * Filled on the first fromJson call that misses a key. Volatile so a constructor cached by one
   * thread is seen by others; two threads racing here only repeat the same reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<InboxItem>? = null

  /**
   * Capacity 31 is exactly the length of the built text: 21 characters of prefix, 9 for InboxItem
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("InboxItem").append(')') }

  override fun fromJson(reader: JsonReader): InboxItem {
    var mailId: String? = null
    var type: String? = null
    var priority: String? = null
    var title: String? = null
    var body: String? = null
    var chatId: String? = null
    var chatTitle: String? = null
    var assistantId: String? = null
    var assistantName: String? = null
    var workspaceId: String? = null
    var workspaceName: String? = null
    var runStatus: String? = null
    var sourceType: String? = null
    var sourceId: String? = null
    var sourceName: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    // The flags start as non-null false and keys 17 to 19 only ever assign non-null values, so the
    // !! calls in the full-constructor branch cannot throw.
    var bookmarked: Boolean? = false
    var inboxPinned: Boolean? = false
    var hasUnread: Boolean? = false
    var inboxReadAt: String? = null
    // All 32 bits set. Each key read clears bit 1 shl index, so a bit n still set after the loop
    // means key n never appeared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Duplicate keys are accepted: the later value overwrites the earlier one, and clearing a
      // bit that is already cleared changes nothing.
      when (reader.selectName(options)) {
        0 -> {
          // mail_id must not be JSON null. unexpectedNull builds a JsonDataException naming the
          // property, the key and the reader path, which is thrown here.
          mailId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mailId",
              "mail_id", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          // An explicit JSON null still clears the bit, so the property becomes null rather than
          // any default the class declares.
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          priority = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          body = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          chatId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          chatTitle = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          assistantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          assistantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          workspaceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          workspaceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          runStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          sourceType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          sourceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          sourceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          // Unlike the text keys, a JSON null for a flag is rejected.
          bookmarked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bookmarked",
              "bookmarked", reader)
          mask0 = mask0 and 0x20000.inv()
        }
        18 -> {
          inboxPinned = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("inboxPinned",
              "inbox_pinned", reader)
          mask0 = mask0 and 0x40000.inv()
        }
        19 -> {
          hasUnread = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasUnread",
              "has_unread", reader)
          mask0 = mask0 and 0x80000.inv()
        }
        20 -> {
          inboxReadAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffe00000 is -1 with its low 21 bits cleared, meaning every key was read. For example, an
    // object with only mail_id and title leaves mask0 at 0xfffffff6, which differs, so the else
    // branch runs.
    if (mask0 == 0xffe00000.toInt()) {
      // Every key was present, so each local holds a value that was read. The mail_id cast holds
      // because a null there was already rejected.
      return InboxItem(
        mailId = mailId as String,
        type = type,
        priority = priority,
        title = title,
        body = body,
        chatId = chatId,
        chatTitle = chatTitle,
        assistantId = assistantId,
        assistantName = assistantName,
        workspaceId = workspaceId,
        workspaceName = workspaceName,
        runStatus = runStatus,
        sourceType = sourceType,
        sourceId = sourceId,
        sourceName = sourceName,
        createdAt = createdAt,
        updatedAt = updatedAt,
        bookmarked = bookmarked!!,
        inboxPinned = inboxPinned!!,
        hasUnread = hasUnread!!,
        inboxReadAt = inboxReadAt,
      )
    } else {
      // Looks up the constructor whose extra Int parameter receives mask0 and whose last parameter
      // is Kotlin's marker type. For each bit still set, the class computes that argument's
      // default instead of using the value passed.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef ?: InboxItem::class.java.getDeclaredConstructor(
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java,
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          String::class.java, 
          Boolean::class.java, 
          Boolean::class.java, 
          Boolean::class.java, 
          String::class.java, 
          Int::class.java, 
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // Arguments follow the parameter order above: mask0 goes in the Int slot and null fills the
      // marker slot.
      return localConstructor.newInstance(
          mailId,
          type,
          priority,
          title,
          body,
          chatId,
          chatTitle,
          assistantId,
          assistantName,
          workspaceId,
          workspaceName,
          runStatus,
          sourceType,
          sourceId,
          sourceName,
          createdAt,
          updatedAt,
          bookmarked,
          inboxPinned,
          hasUnread,
          inboxReadAt,
          mask0,
          null
      )
    }
  }

  /**
   * Writes the same 21 keys, in the same order as options.
   */
  override fun toJson(writer: JsonWriter, value: InboxItem?) {
    if (value == null) {
      // Null input is refused. Callers that need null support wrap this adapter with nullSafe(),
      // as the message says.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mail_id")
    stringAdapter.toJson(writer, value.mailId)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value.type)
    writer.name("priority")
    nullableStringAdapter.toJson(writer, value.priority)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value.body)
    writer.name("chat_id")
    nullableStringAdapter.toJson(writer, value.chatId)
    writer.name("chat_title")
    nullableStringAdapter.toJson(writer, value.chatTitle)
    writer.name("assistant_id")
    nullableStringAdapter.toJson(writer, value.assistantId)
    writer.name("assistant_name")
    nullableStringAdapter.toJson(writer, value.assistantName)
    writer.name("workspace_id")
    nullableStringAdapter.toJson(writer, value.workspaceId)
    writer.name("workspace_name")
    nullableStringAdapter.toJson(writer, value.workspaceName)
    writer.name("run_status")
    nullableStringAdapter.toJson(writer, value.runStatus)
    writer.name("source_type")
    nullableStringAdapter.toJson(writer, value.sourceType)
    writer.name("source_id")
    nullableStringAdapter.toJson(writer, value.sourceId)
    writer.name("source_name")
    nullableStringAdapter.toJson(writer, value.sourceName)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value.createdAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value.updatedAt)
    writer.name("bookmarked")
    booleanAdapter.toJson(writer, value.bookmarked)
    writer.name("inbox_pinned")
    booleanAdapter.toJson(writer, value.inboxPinned)
    writer.name("has_unread")
    booleanAdapter.toJson(writer, value.hasUnread)
    writer.name("inbox_read_at")
    nullableStringAdapter.toJson(writer, value.inboxReadAt)
    writer.endObject()
  }
}

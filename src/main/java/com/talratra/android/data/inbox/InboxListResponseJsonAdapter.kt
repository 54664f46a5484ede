/*
 * Converts InboxListResponse to and from JSON with the keys mails, total, page and size, and reads
 * the list through an InboxItem list adapter taken from Moshi. fromJson records which keys
 * appeared in the low four bits of mask0. It calls the plain constructor when all four keys
 * appeared, and otherwise the cached mask-taking constructor so the class defaults fill the rest.
 * toJson writes all four keys in order.
 */
package com.talratra.android.data.inbox

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InboxListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InboxListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("mails", "total", "page", "size")

  /**
   * Built for List<InboxItem>, so each element goes through whatever adapter Moshi resolves for
   * InboxItem.
   */
  private val listOfInboxItemAdapter: JsonAdapter<List<InboxItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, InboxItem::class.java), emptySet(),
      "mails")

  /**
   * Shared by total, page and size. A JSON null for any of them throws in fromJson.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")

  @Volatile
  private var constructorRef: Constructor<InboxListResponse>? = null

  /**
   * 39 is the built text's length: 21 prefix characters, 17 for InboxListResponse and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("InboxListResponse").append(')') }

  override fun fromJson(reader: JsonReader): InboxListResponse {
    var mails: List<InboxItem>? = null
    // These start at 0 rather than at the class defaults. When a key is absent its bit stays set
    // and the constructor applies the default instead, so an empty object yields page 1 and size
    // 20.
    var total: Int? = 0
    var page: Int? = 0
    var size: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          mails = listOfInboxItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mails",
              "mails", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          page = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page", "page", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          size = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size", reader)
          mask0 = mask0 and 0x8.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 means bits 0 to 3 are all cleared. For example, {"mails":[]} leaves mask0 at
    // 0xfffffffe, so the else branch builds the object with total 0, page 1 and size 20.
    if (mask0 == 0xfffffff0.toInt()) {
      return InboxListResponse(
        mails = mails as List<InboxItem>,
        total = total!!,
        page = page!!,
        size = size!!,
      )
    } else {
      // The constructor is looked up once and cached. Its extra Int parameter carries mask0 and
      // its last parameter is Kotlin's marker type.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = constructorRef ?: InboxListResponse::class.java.getDeclaredConstructor(
          List::class.java, 
          Int::class.java, 
          Int::class.java, 
          Int::class.java, 
          Int::class.java, 
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // mask0 fills the Int slot and null fills the marker slot.
      return localConstructor.newInstance(
          mails,
          total,
          page,
          size,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: InboxListResponse?) {
    // Null input is refused; wrap this adapter with nullSafe() to accept null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mails")
    listOfInboxItemAdapter.toJson(writer, value.mails)
    writer.name("total")
    intAdapter.toJson(writer, value.total)
    writer.name("page")
    intAdapter.toJson(writer, value.page)
    writer.name("size")
    intAdapter.toJson(writer, value.size)
    writer.endObject()
  }
}

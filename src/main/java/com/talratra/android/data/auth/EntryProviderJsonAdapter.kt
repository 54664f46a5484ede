/*
 * Converts EntryProvider to and from a JSON object with seven optional string keys. fromJson reads
 * the keys in any order and skips unknown names. It records each key it saw by clearing a bit in a
 * mask, then picks the direct constructor or a cached reflective one that applies defaults. toJson
 * writes every key back in a fixed order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EntryProviderJsonAdapter(moshi: Moshi) : JsonAdapter<EntryProvider>() {
  /**
   * selectName returns the index of the matched name in this list, so this order must match the
   * when branches below; -1 means an unlisted key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "label", "title", "logo",
      "color", "client_id", "response_mode")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * Cached after the first lookup; if two first calls race, both may look it up, and either stored
   * value works.
   */
  @Volatile
  private var constructorRef: Constructor<EntryProvider>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "EntryProvider" + ")"

  override fun fromJson(reader: JsonReader): EntryProvider {
    var id: String? = null
    var label: String? = null
    var title: String? = null
    var logo: String? = null
    var color: String? = null
    var client_id: String? = null
    var response_mode: String? = null
    // Bits 0x1 to 0x40 match the seven keys in list order. A key that is present clears its bit,
    // even when its value is JSON null.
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
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          label = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          logo = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          color = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          client_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          response_mode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 is -1 with its low seven bits cleared, so this branch runs only when all seven
    // keys appeared.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with reflection-compatible default values were supplied, bypass the
      // reflection by invoking the synthetic impl.
      return EntryProvider(
          id = id,
          label = label,
          title = title,
          logo = logo,
          color = color,
          client_id = client_id,
          response_mode = response_mode
      )
    } else {
      // Example: with only id and title sent, mask0 is 0xfffffffa. The constructor uses the
      // declared null defaults for the other five, so the result matches passing them as null
      // directly. The trailing null fills the marker parameter.
      val localConstructor: Constructor<EntryProvider> =
          this.constructorRef ?: EntryProvider::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
          }
      return localConstructor.newInstance(
          id,
          label,
          title,
          logo,
          color,
          client_id,
          response_mode,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: EntryProvider?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // All seven keys are written, even null ones, leaving it to the writer's serializeNulls
    // setting whether the nulls show up.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("label")
    nullableStringAdapter.toJson(writer, value_.label)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("logo")
    nullableStringAdapter.toJson(writer, value_.logo)
    writer.name("color")
    nullableStringAdapter.toJson(writer, value_.color)
    writer.name("client_id")
    nullableStringAdapter.toJson(writer, value_.client_id)
    writer.name("response_mode")
    nullableStringAdapter.toJson(writer, value_.response_mode)
    writer.endObject()
  }
}

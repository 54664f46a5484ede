/*
 * Reads and writes EntryVerifyRequest as a JSON object through Moshi. The required username uses a
 * non-null String adapter, and the three optional fields share a nullable one. fromJson clears
 * bits 1 to 3 of mask0 as captcha_id, captcha and locale appear. If all three appear, the plain
 * constructor is called. Otherwise the cached synthetic defaults constructor receives the mask so
 * that absent fields get their defaults. toJson always writes all four names.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter` for [EntryVerifyRequest] with Moshi.
 */
public class EntryVerifyRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EntryVerifyRequest>() {
  /**
   * 21 for the prefix, 18 for the class name and 1 for ')' give exactly 40.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("EntryVerifyRequest").append(')')
    }

  /**
   * The positions 0 to 3 here are the branch numbers in fromJson, so both must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "captcha_id",
      "captcha", "locale")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "username")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "captcha_id")

  /**
   * Filled on the first read that lacks an optional key, and reused afterward.
   */
  @Volatile
  private var constructorRef: Constructor<EntryVerifyRequest>? = null

  public override fun fromJson(reader: JsonReader): EntryVerifyRequest {
    var username: String? = null
    var captcha_id: String? = null
    var captcha: String? = null
    var locale: String? = null
    // Bit 0 belongs to username, which is required and is never cleared. Absence of username is
    // handled by missingProperty instead.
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
          // A JSON null for username fails immediately with unexpectedNull.
          username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
              "username", reader)
        }
        1 -> {
          // Present with a null value still counts as set, so the default is not applied.
          captcha_id = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 1).inv()
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          captcha = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          locale = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and 8.inv()
        }
        else -> {
          // Known name, not explicitly handled by this adapter. No action necessary.
        }
      }
    }
    reader.endObject()
    // -1 minus bits 2, 4 and 8 is -15, meaning captcha_id, captcha and locale all appeared.
    if (mask0 == -15) {
      // All parameters with defaults are set, invoke the constructor directly
      return EntryVerifyRequest(
          username = username ?: throw Util.missingProperty("username", "username", reader),
          captcha_id = captcha_id,
          captcha = captcha,
          locale = locale
      )
    }

    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<EntryVerifyRequest> = this.constructorRef ?:
        EntryVerifyRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Example: if only username and locale appeared, mask0 is -9. That leaves bits 1 and 2 set, so
    // captcha_id and captcha are defaulted. The final null fills the marker parameter.
    return localConstructor.newInstance(
        username ?: throw Util.missingProperty("username", "username", reader),
        captcha_id,
        captcha,
        locale,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: EntryVerifyRequest?) {
    // Null objects are refused. Callers use nullSafe() to allow them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("captcha_id")
    nullableStringAdapter.toJson(writer, value_.captcha_id)
    writer.name("captcha")
    nullableStringAdapter.toJson(writer, value_.captcha)
    writer.name("locale")
    nullableStringAdapter.toJson(writer, value_.locale)
    writer.endObject()
  }
}

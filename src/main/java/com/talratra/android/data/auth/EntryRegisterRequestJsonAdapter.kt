/*
 * Turns a JSON object into an EntryRegisterRequest and writes one back out, using Moshi. While
 * reading, fromJson matches each key against options and parses its value with one of two String
 * adapters. It records which optional keys appeared as cleared bits in mask0. After the object
 * ends, that mask decides how the object is built. If every optional key appeared, the plain
 * constructor is called. Otherwise a reflective call passes the mask to the synthetic defaults
 * constructor, which is looked up once and cached in constructorRef.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter` for [EntryRegisterRequest] with Moshi.
 */
public class EntryRegisterRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EntryRegisterRequest>() {
  /**
   * The capacity 42 is exactly the output length: 21 for "GeneratedJsonAdapter(", 20 for the class
   * name and 1 for ')'.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("EntryRegisterRequest").append(')')
    }

  /**
   * The index of each name here is the value selectName returns, so the order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name",
      "password", "otp_id", "otp", "locale")

  /**
   * This one adapter reads both name and password, and fromJson rejects a null result from it for
   * either field.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Shared by otp_id, otp and locale, all of which accept JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "otp_id")

  /**
   * Filled on first use by the defaults path, so later reads skip the reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<EntryRegisterRequest>? = null

  public override fun fromJson(reader: JsonReader): EntryRegisterRequest {
    var name: String? = null
    var password: String? = null
    var otp_id: String? = null
    var otp: String? = null
    var locale: String? = null
    // All bits start set, meaning use the default. Only bits 2, 3 and 4 are ever cleared.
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
          // An explicit null for name is rejected here. A key that is absent entirely is caught
          // later by missingProperty.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        2 -> {
          // A key that is present but holds null still clears its bit, so the value is taken as
          // given rather than defaulted.
          otp_id = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 2).inv()
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          otp = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          locale = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 4).inv()
          mask0 = mask0 and 16.inv()
        }
        else -> {
          // Known name, not explicitly handled by this adapter. No action necessary.
        }
      }
    }
    reader.endObject()
    // -1 with bits 2, 3 and 4 cleared is -1-4-8-16 = -29, meaning all three optional keys were
    // present.
    if (mask0 == -29) {
      // All parameters with defaults are set, invoke the constructor directly
      return EntryRegisterRequest(
          name = name ?: throw Util.missingProperty("name", "name", reader),
          password = password ?: throw Util.missingProperty("password", "password", reader),
          otp_id = otp_id,
          otp = otp,
          locale = locale
      )
    }

    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<EntryRegisterRequest> = this.constructorRef ?:
        EntryRegisterRequest::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Set bits tell the synthetic constructor which parameters to default. For example, if only
    // otp_id appeared, mask0 is -5, so otp and locale take their defaults. The trailing null fills
    // the marker parameter.
    return localConstructor.newInstance(
        name ?: throw Util.missingProperty("name", "name", reader),
        password ?: throw Util.missingProperty("password", "password", reader),
        otp_id,
        otp,
        locale,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: EntryRegisterRequest?) {
    if (value_ == null) {
      // The adapter does not accept a null object. Callers must wrap it with nullSafe() instead.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All five names are written in every case, including those whose values are null.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("otp_id")
    nullableStringAdapter.toJson(writer, value_.otp_id)
    writer.name("otp")
    nullableStringAdapter.toJson(writer, value_.otp)
    writer.name("locale")
    nullableStringAdapter.toJson(writer, value_.locale)
    writer.endObject()
  }
}

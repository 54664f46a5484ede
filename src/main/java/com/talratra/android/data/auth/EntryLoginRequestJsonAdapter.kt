/*
 * Converts EntryLoginRequest to and from a JSON object with the keys password, otp_id, otp and
 * remember_me. fromJson reads the keys in any order, skips unknown ones and records in a bit mask
 * which optional keys it saw. It then builds the object through the normal constructor, or through
 * a cached reflective constructor that fills in defaults. toJson writes all four keys.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EntryLoginRequestJsonAdapter(moshi: Moshi) : JsonAdapter<EntryLoginRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("password", "otp_id", "otp",
      "remember_me")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "password")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "otp_id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "remember_me")

  /**
   * Looked up on the first call that needs defaults and reused afterwards; if two first calls
   * race, both may look it up, and either stored value works.
   */
  @Volatile
  private var constructorRef: Constructor<EntryLoginRequest>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "EntryLoginRequest" + ")"

  override fun fromJson(reader: JsonReader): EntryLoginRequest {
    var password: String? = null
    var otp_id: String? = null
    var otp: String? = null
    var remember_me: Boolean? = false
    // Every bit starts set, and a bit is cleared when its key is read, even if the value is JSON
    // null. Bits 0x2, 0x4 and 0x8 track otp_id, otp and remember_me. password has no bit: a JSON
    // null fails at once, and a missing key fails after endObject.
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
          password = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("password", "password", reader)
        }
        1 -> {
          otp_id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          otp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          remember_me = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("remember_me", "remember_me", reader)
          mask0 = mask0 and 0x8.inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffff1 is -1 with bits 0x2, 0x4 and 0x8 cleared, so this branch runs only when all three
    // optional keys were present.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with reflection-compatible default values were supplied, bypass the
      // reflection by invoking the synthetic impl.
      return EntryLoginRequest(
          password = password ?: throw Util.missingProperty("password", "password", reader),
          otp_id = otp_id,
          otp = otp,
          remember_me = remember_me!!
      )
    } else {
      // Example: if only password and otp are sent, mask0 is 0xfffffffb, so bits 0x2 and 0x8 stay
      // set. The constructor then uses the declared defaults for otp_id and remember_me and
      // ignores the null and false passed for them.
      val localConstructor: Constructor<EntryLoginRequest> =
          this.constructorRef ?: EntryLoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
          }
      return localConstructor.newInstance(
          password ?: throw Util.missingProperty("password", "password", reader),
          otp_id,
          otp,
          remember_me,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: EntryLoginRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // The keys are written in declaration order, and whether a null otp_id or otp is emitted
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("otp_id")
    nullableStringAdapter.toJson(writer, value_.otp_id)
    writer.name("otp")
    nullableStringAdapter.toJson(writer, value_.otp)
    writer.name("remember_me")
    booleanAdapter.toJson(writer, value_.remember_me)
    writer.endObject()
  }
}

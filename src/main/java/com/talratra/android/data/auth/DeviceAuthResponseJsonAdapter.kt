/*
 * Reads and writes DeviceAuthResponse as a JSON object with five snake_case keys. fromJson stores
 * each known key in a local and clears that key's bit in mask0. If all five appeared, it uses the
 * plain constructor; otherwise the reflective default-argument constructor fills each missing
 * field with its null default. One string adapter serves the three text fields and one boxed-int
 * adapter the two numbers.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("WARNINGS", "USELESS_IS_CHECK", "REDUNDANT_ELSE_IN_WHEN", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "REDUNDANT_NULLABLE")
class DeviceAuthResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceAuthResponse>() {
  /**
   * Position here is the selectName index each when branch matches, so reordering names without
   * the branches would store values in the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "device_code",
      "user_code",
      "verification_uri",
      "expires_in",
      "interval",
  )

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "device_code")

  /**
   * Boxed Int adapter: a JSON null reads as null rather than 0, while a non-integer number such as
   * 1.5 fails the read.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "expires_in")

  /**
   * Looked up on the first read that misses a key, then reused; volatile so other threads see the
   * cached lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DeviceAuthResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DeviceAuthResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceAuthResponse {
    var device_code: String? = null
    var user_code: String? = null
    var verification_uri: String? = null
    var expires_in: Int? = null
    var interval: Int? = null
    // A cleared bit marks a field that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          device_code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x01.inv()
        }
        1 -> {
          user_code = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x02.inv()
        }
        2 -> {
          verification_uri = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x04.inv()
        }
        3 -> {
          expires_in = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x08.inv()
        }
        4 -> {
          interval = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 is -1 with the low five bits cleared, that is, every key seen. Example: a reply
    // without interval leaves bit 0x10 set, mask0 is 0xfffffff0, and the reflective path gives
    // interval its null default.
    if (mask0 == 0xffffffe0.toInt()) {
      return DeviceAuthResponse(
          device_code = device_code,
          user_code = user_code,
          verification_uri = verification_uri,
          expires_in = expires_in,
          interval = interval,
      )
    }
    // Absent fields take their defaults through the synthetic constructor.
    val localConstructor: Constructor<DeviceAuthResponse> = constructorRef
        ?: DeviceAuthResponse::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
    // mask0 goes in as the bit set telling that constructor which parameters to replace by
    // defaults; the trailing marker only selects this constructor and is passed null.
    return localConstructor.newInstance(
        /* device_code = */ device_code,
        /* user_code = */ user_code,
        /* verification_uri = */ verification_uri,
        /* expires_in = */ expires_in,
        /* interval = */ interval,
        /* mask0 = */ mask0,
        /* marker = */ null,
    )
  }

  override fun toJson(writer: JsonWriter, value: DeviceAuthResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Always writes the five names in declaration order; with the writer's default settings, a
    // null field has its name and value dropped.
    writer.beginObject()
    writer.name("device_code")
    nullableStringAdapter.toJson(writer, value.device_code)
    writer.name("user_code")
    nullableStringAdapter.toJson(writer, value.user_code)
    writer.name("verification_uri")
    nullableStringAdapter.toJson(writer, value.verification_uri)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value.expires_in)
    writer.name("interval")
    nullableIntAdapter.toJson(writer, value.interval)
    writer.endObject()
  }
}

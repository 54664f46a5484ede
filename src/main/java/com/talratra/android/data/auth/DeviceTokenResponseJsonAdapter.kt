/*
 * Reads and writes DeviceTokenResponse as a JSON object with five optional string keys, all
 * through one nullable string adapter. fromJson clears one bit of mask0 for each key it sees. When
 * all five arrived it calls the ordinary constructor; otherwise it passes the mask to a cached
 * reflective constructor so that missing keys take their declared defaults. toJson writes the five
 * keys in a fixed order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeviceTokenResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "id_token",
      "access_token", "refresh_token", "error")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

  @Volatile
  private var constructorRef: Constructor<DeviceTokenResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DeviceTokenResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceTokenResponse {
    var status: String? = null
    var id_token: String? = null
    var access_token: String? = null
    var refresh_token: String? = null
    var error: String? = null
    // Bits 0 to 4 map to status, id_token, access_token, refresh_token and error; a bit still set
    // means that key was not seen.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value is skipped as well, so the reader is left at the next name.
          reader.skipValue()
        }
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          id_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          access_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          refresh_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // -32 means all five low bits are cleared. With only status and error present, mask0 is -18,
    // so the reflective path runs and defaults the other three fields.
    if (mask0 == -32) {
      return DeviceTokenResponse(
          status = status,
          id_token = id_token,
          access_token = access_token,
          refresh_token = refresh_token,
          error = error,
      )
    }
    // Racing first calls may each look up the constructor; each stores an equal reference.
    val localConstructor: Constructor<DeviceTokenResponse> = this.constructorRef ?:
        DeviceTokenResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        status,
        id_token,
        access_token,
        refresh_token,
        error,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: DeviceTokenResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null fields reach the writer as null, and Moshi's JsonWriter then leaves out that name
    // unless serializeNulls is on.
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("id_token")
    nullableStringAdapter.toJson(writer, value.id_token)
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value.access_token)
    writer.name("refresh_token")
    nullableStringAdapter.toJson(writer, value.refresh_token)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}

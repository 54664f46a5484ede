/*
 * Converts DeviceTokenRequest to and from a JSON object with the keys device_code and locale.
 * fromJson reads names through a fixed option table and records in a bit mask whether locale was
 * seen. It then builds the object with the plain constructor, or, when locale was absent, with a
 * reflectively found constructor that takes the mask. toJson always writes both keys in the same
 * order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceTokenRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeviceTokenRequest>() {
  /**
   * The index order here is what selectName returns, so 0 is device_code and 1 is locale in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_code", "locale")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "device_code")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "locale")

  @Volatile
  private var constructorRef: Constructor<DeviceTokenRequest>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DeviceTokenRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceTokenRequest {
    var device_code: String? = null
    var locale: String? = null
    // Starts with every bit set; bit 1 is cleared once locale is read, so a bit still set marks a
    // parameter left to its default.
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
          // A JSON null for device_code fails here at once, while an absent key fails only after
          // the object ends, through missingProperty.
          device_code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device_code",
              "device_code", reader)
        }
        1 -> {
          locale = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // -3 means bit 1 was cleared, i.e. locale was present, so the ordinary constructor can take
    // every value.
    if (mask0 == -3) {
      return DeviceTokenRequest(
          device_code = device_code ?: throw Util.missingProperty("device_code", "device_code",
              reader),
          locale = locale,
      )
    }
    // The lookup is cached in constructorRef; its trailing Int and marker parameters receive mask0
    // and null.
    val localConstructor: Constructor<DeviceTokenRequest> = this.constructorRef ?:
        DeviceTokenRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        device_code ?: throw Util.missingProperty("device_code", "device_code", reader),
        locale,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: DeviceTokenRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_code")
    stringAdapter.toJson(writer, value.device_code)
    writer.name("locale")
    nullableStringAdapter.toJson(writer, value.locale)
    writer.endObject()
  }
}

/*
 * Converts the error body between JSON and ApiError with Moshi. Reading collects fields by name
 * into locals and marks in a bitmask which ones appeared, so absent fields keep their Kotlin
 * defaults; writing emits both fields in order.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApiError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("error", "error_description")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "error")

  /**
   * Volatile so a constructor found on one thread is seen by others; a race only repeats the
   * reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ApiError>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("ApiError").append(')')
  }

  override fun fromJson(reader: JsonReader): ApiError {
    var error: String? = null
    var error_description: String? = null
    // Every bit starts set; error clears bit 0 and error_description clears bit 1, so both read
    // gives -1 & ~1 & ~2 = -4.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          error = stringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          error_description = stringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With a field missing, e.g. {"error":"x"} giving mask -2, the Kotlin default-argument
    // constructor gets the mask and fills the unset field from its default.
    return if (mask0 == -4) {
      ApiError(
          error = error,
          error_description = error_description
      )
    } else {
      (this.constructorRef ?:
          ApiError::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }).newInstance(
              error,
              error_description,
              mask0,
              null
          )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: ApiError?) {
    // Null input is rejected; callers wrap the adapter in nullSafe to write null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("error")
    stringAdapter.toJson(writer, value.error)
    writer.name("error_description")
    stringAdapter.toJson(writer, value.error_description)
    writer.endObject()
  }
}

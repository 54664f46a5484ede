/*
 * Reads and writes CaptchaResponse as a JSON object with keys id and data. fromJson records in a
 * bit mask which keys appeared. When both did, it calls the normal constructor. Otherwise it
 * reflects on the Kotlin default-argument constructor, so absent fields get their declared
 * defaults.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("WARNINGS", "USELESS_IS_CHECK", "REDUNDANT_ELSE_IN_WHEN", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "REDUNDANT_NULLABLE")
class CaptchaResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CaptchaResponse>() {
  /**
   * Order fixes the indices selectName returns: 0 for id, 1 for data, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "data",
  )

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<CaptchaResponse>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("CaptchaResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): CaptchaResponse {
    var id: String? = null
    var data: String? = null
    // A cleared bit marks a field that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A repeated key overwrites the earlier value, and an explicit JSON null still clears
          // the bit and stores null.
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x01.inv()
        }
        1 -> {
          data = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x02.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with bits 0x01 and 0x02 cleared is -4, meaning both keys appeared; with only id present
    // mask0 is -2 and the reflective path runs, giving data its default.
    if (mask0 == -4) {
      return CaptchaResponse(
          id = id,
          data = data,
      )
    }
    // Absent fields take their defaults through the synthetic constructor.
    val localConstructor: Constructor<CaptchaResponse> = constructorRef
        ?: CaptchaResponse::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
    return localConstructor.newInstance(
        /* id = */ id,
        /* data = */ data,
        /* mask0 = */ mask0,
        /* marker = */ null,
    )
  }

  override fun toJson(writer: JsonWriter, value: CaptchaResponse?) {
    // Both names are always passed to the writer, which by default drops a name whose value is
    // null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("data")
    nullableStringAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}

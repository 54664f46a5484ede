/*
 * Converts the generic ApiResponse envelope between JSON and objects with Moshi. The single type
 * argument picks the adapter for data, while error and status use the ApiError and int adapters.
 * Reading tracks which names appeared in a bitmask and builds through the default-argument
 * constructor when any is absent.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ApiResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<ApiResponse<T>>() {
  init {
    // Exactly one Type must arrive, matching the single parameter T; it becomes the type
    // dataAdapter reads and writes.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("data", "error", "status")

  private val dataAdapter: JsonAdapter<T?> = moshi.adapter<T?>(types[0], emptySet(), "data")

  private val errorAdapter: JsonAdapter<ApiError?> = moshi.adapter(ApiError::class.java, emptySet(),
      "error")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "status")

  @Volatile
  private var constructorRef: Constructor<ApiResponse<T>>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ApiResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): ApiResponse<T> {
    var data: T? = null
    var error: ApiError? = null
    var status: Int = 0
    // Bits 0, 1 and 2 clear as data, error and status are read; all three seen gives -1 & ~7 = -8.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          data = dataAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          error = errorAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // A JSON null for status cannot fit the non-null Int, so it throws rather than falling
          // back to 0.
          status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == -8) {
      ApiResponse<T>(
          data = data,
          error = error,
          status = status
      )
    } else {
      // The constructor takes data as Any because T is erased at runtime; e.g. {"status":200}
      // gives mask -5, so data and error keep their null defaults.
      @Suppress("UNCHECKED_CAST")
      (this.constructorRef ?:
          (ApiResponse::class.java.getDeclaredConstructor(Any::class.java, ApiError::class.java,
              Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<ApiResponse<T>>)
              .also { this.constructorRef = it }).newInstance(
              data,
              error,
              status,
              mask0,
              null
          )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: ApiResponse<T>?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value.data)
    writer.name("error")
    errorAdapter.toJson(writer, value.error)
    writer.name("status")
    intAdapter.toJson(writer, value.status)
    writer.endObject()
  }
}

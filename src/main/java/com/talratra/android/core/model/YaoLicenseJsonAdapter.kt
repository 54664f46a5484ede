/*
 * Converts YaoLicense to and from a JSON object with the keys valid, edition and product, each
 * read through its own nullable adapter. fromJson marks found keys in a bit mask and uses the
 * plain constructor when all three appeared, and a cached reflected defaults constructor
 * otherwise; toJson writes all three keys.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for YaoLicense.
 */
@Suppress("unchecked_cast")
class YaoLicenseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<YaoLicense>() {
  /**
   * Index order here drives both the when branches and the mask bits 1, 2 and 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("valid", "edition", "product")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "valid")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "edition")

  /**
   * Built from a parameterized List of String type so that Moshi supplies a list adapter that
   * knows the element type.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "product")

  @Volatile
  private var constructorRef: Constructor<YaoLicense>? = null

  /**
   * Capacity 32 is the length of GeneratedJsonAdapter(YaoLicense).
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("YaoLicense").append(')') }

  override fun fromJson(reader: JsonReader): YaoLicense {
    var valid: Boolean? = null
    var edition: String? = null
    var product: List<String>? = null
    // Each bit cleared marks a property that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          valid = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          edition = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          product = nullableListOfStringAdapter.fromJson(reader)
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
    // -8 is the inverse of 7, meaning all three bits are cleared.
    if (mask0 == -8) {
      return YaoLicense(
          valid = valid,
          edition = edition,
          product = product
      )
    }
    // Some properties are missing: use the synthetic defaults constructor.
    val localConstructor: Constructor<YaoLicense> = this.constructorRef
        ?: YaoLicense::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
            String::class.java, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // For example, JSON with only valid and product clears bits 1 and 4, leaving mask0 = -6, so
    // edition takes its null default; the trailing null fills the marker parameter.
    return localConstructor.newInstance(
        valid,
        edition,
        product,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: YaoLicense?) {
    // A null value is rejected here, and nullSafe() is the way to write one.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null properties still pass through their adapters, and the writer's serializeNulls setting
    // decides whether they appear.
    writer.beginObject()
    writer.name("valid")
    nullableBooleanAdapter.toJson(writer, value_.valid)
    writer.name("edition")
    nullableStringAdapter.toJson(writer, value_.edition)
    writer.name("product")
    nullableListOfStringAdapter.toJson(writer, value_.product)
    writer.endObject()
  }
}

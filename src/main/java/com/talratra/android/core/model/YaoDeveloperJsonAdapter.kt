/*
 * Converts YaoDeveloper to and from a JSON object with the keys id, name, info, email and
 * homepage, all read through one nullable string adapter. fromJson tracks in a bit mask which keys
 * appeared and calls the plain constructor when all five did; otherwise it calls a reflected
 * defaults constructor cached in constructorRef. toJson writes all five keys back in order.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for YaoDeveloper.
 */
@Suppress("unchecked_cast")
class YaoDeveloperJsonAdapter(
    moshi: Moshi
) : JsonAdapter<YaoDeveloper>() {
  /**
   * Positions 0 to 4 here are the selectName results that the when branches and mask bits depend
   * on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "info", "email",
      "homepage")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<YaoDeveloper>? = null

  /**
   * Capacity 34 matches the length of GeneratedJsonAdapter(YaoDeveloper).
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("YaoDeveloper").append(')')
       }

  override fun fromJson(reader: JsonReader): YaoDeveloper {
    var id: String? = null
    var name: String? = null
    var info: String? = null
    var email: String? = null
    var homepage: String? = null
    // Each bit cleared marks a property that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          info = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          homepage = nullableStringAdapter.fromJson(reader)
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
    // -32 is the inverse of 0x1F, the state after all five bits are cleared.
    if (mask0 == -32) {
      return YaoDeveloper(
          id = id,
          name = name,
          info = info,
          email = email,
          homepage = homepage
      )
    }
    // Some properties are missing: use the synthetic defaults constructor.
    val localConstructor: Constructor<YaoDeveloper> = this.constructorRef
        ?: YaoDeveloper::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
    // Set bits pick defaults: JSON holding only email leaves mask0 = -9, so id, name, info and
    // homepage take their null defaults. Since every default is null and each local starts as
    // null, the result equals what the direct constructor would give.
    return localConstructor.newInstance(
        id,
        name,
        info,
        email,
        homepage,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: YaoDeveloper?) {
    // Writing a bare null needs the adapter to be wrapped by nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("info")
    nullableStringAdapter.toJson(writer, value_.info)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("homepage")
    nullableStringAdapter.toJson(writer, value_.homepage)
    writer.endObject()
  }
}

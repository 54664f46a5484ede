/*
 * Reads and writes RefreshTokenResponse as a JSON object with seven snake_case keys, each decoded
 * as a nullable string or, for expires_in, a nullable integer. fromJson gathers values into locals
 * while a bitmask records which keys appeared. If all seven appeared it calls the constructor
 * directly; otherwise it calls the Kotlin default-arguments constructor through reflection, so
 * absent keys take their declared defaults. toJson writes all seven keys in a fixed order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RefreshTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RefreshTokenResponse>() {
  /**
   * The order of these keys sets the index selectName returns, and so the bit each key clears in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token",
      "refresh_token", "token_type", "expires_in", "scope", "error", "error_description")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "access_token")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "expires_in")

  @Volatile
  private var constructorRef: Constructor<RefreshTokenResponse>? = null

  override fun fromJson(reader: JsonReader): RefreshTokenResponse? {
    var access_token: String? = null
    var refresh_token: String? = null
    var token_type: String? = null
    var expires_in: Int? = null
    var scope: String? = null
    var error: String? = null
    var error_description: String? = null
    // Starts with every bit set, and reading a key clears its bit (access_token 1, refresh_token
    // 2, up to error_description 64). A JSON null still clears the bit, so an explicit null
    // overrides a default, and a repeated key keeps its last value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          access_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          refresh_token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          token_type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          expires_in = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          scope = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          error_description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0x7f.inv() is the mask with all seven low bits cleared, meaning every key was present.
    // Example: a body with only access_token and expires_in leaves mask0 = -1 and ~1 and ~8, so
    // the other five bits stay set and the else branch runs.
    return if (mask0 == 0x7f.inv()) {
      RefreshTokenResponse(
        access_token = access_token,
        refresh_token = refresh_token,
        token_type = token_type,
        expires_in = expires_in,
        scope = scope,
        error = error,
        error_description = error_description
      )
    } else {
      // The bits still set tell the default-arguments constructor which parameters to replace with
      // their declared defaults, and the trailing null fills its marker parameter.
      val localConstructor: Constructor<RefreshTokenResponse> = this.constructorRef ?:
          RefreshTokenResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          access_token,
          refresh_token,
          token_type,
          expires_in,
          scope,
          error,
          error_description,
          mask0,
          null
      )
    }
  }

  /**
   * Whether null fields are written or dropped depends on the writer's own null setting; a null
   * object itself must be handled by a nullSafe wrapper.
   */
  override fun toJson(writer: JsonWriter, value_: RefreshTokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value_.access_token)
    writer.name("refresh_token")
    nullableStringAdapter.toJson(writer, value_.refresh_token)
    writer.name("token_type")
    nullableStringAdapter.toJson(writer, value_.token_type)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value_.expires_in)
    writer.name("scope")
    nullableStringAdapter.toJson(writer, value_.scope)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("error_description")
    nullableStringAdapter.toJson(writer, value_.error_description)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("RefreshTokenResponse").append(')')
  }
}

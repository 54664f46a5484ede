/*
 * Converts EntryAuthResponse to and from JSON through Moshi, mapping nine snake_case keys onto
 * nullable String and Int properties. fromJson reads the object in one pass, matches each key by
 * its index in options and clears that key's bit in a mask. The mask then chooses between the
 * plain constructor and Kotlin's default-arguments constructor, which is found by reflection and
 * cached in constructorRef. toJson writes all nine keys in a fixed order through the same two
 * delegate adapters.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("NullableProblems")
@OptIn(ExperimentalStdlibApi::class)
class EntryAuthResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EntryAuthResponse>() {
  /**
   * Order matters: selectName returns a key's position in this list, and fromJson's branches and
   * mask bits use the same indices 0 to 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id_token", "access_token", "refresh_token",
      "expires_in", "refresh_token_expires_in", "session_id", "status", "error",
      "error_description")

  /**
   * One delegate serves all seven String properties and is resolved from the Moshi instance passed
   * in, so any String adapter registered there applies.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id_token")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "expires_in")

  @Volatile
  private var constructorRef: Constructor<EntryAuthResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("EntryAuthResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): EntryAuthResponse {
    var id_token: String? = null
    var access_token: String? = null
    var refresh_token: String? = null
    var expires_in: Int? = null
    var refresh_token_expires_in: Int? = null
    var session_id: String? = null
    var status: String? = null
    var error: String? = null
    var error_description: String? = null

    // Starts with all bits set; each key read clears its bit, so a key given as explicit null
    // still counts as present and passes null instead of the declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            id_token = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 0).inv()
        }

        1 -> {
            access_token = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 1).inv()
        }

        2 -> {
            refresh_token = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 2).inv()
        }

        3 -> {
            expires_in = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 3).inv()
        }

        4 -> {
            refresh_token_expires_in = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 4).inv()
        }

        5 -> {
            session_id = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 5).inv()
        }

        6 -> {
            status = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 6).inv()
        }

        7 -> {
            error = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 7).inv()
        }

        8 -> {
            error_description = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 8).inv()
        }

        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All nine keys clear bits 0 to 8 and leave 0xfffffe00; only then is every value known.
    if (mask0 == 0xfffffe00.toInt()) {
      return EntryAuthResponse(
        id_token = id_token,
        access_token = access_token,
        refresh_token = refresh_token,
        expires_in = expires_in,
        refresh_token_expires_in = refresh_token_expires_in,
        session_id = session_id,
        status = status,
        error = error,
        error_description = error_description
      )
    } else {
      // At least one key was missing, so the defaults constructor takes the nine values, then the
      // mask (a set bit means use the default), then a null marker. Example: only id_token and
      // status present clears bits 0 and 6, giving 0xffffffbe, and the other seven take their
      // defaults.
      val localConstructor: Constructor<EntryAuthResponse> = this.constructorRef ?:
          EntryAuthResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType,
          Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        id_token,
        access_token,
        refresh_token,
        expires_in,
        refresh_token_expires_in,
        session_id,
        status,
        error,
        error_description,
        mask0,
        null
      )
    }
  }

  /**
   * A null value throws rather than writing JSON null; null properties go through the nullable
   * delegates, so whether their keys appear depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: EntryAuthResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id_token")
    nullableStringAdapter.toJson(writer, value_.id_token)
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value_.access_token)
    writer.name("refresh_token")
    nullableStringAdapter.toJson(writer, value_.refresh_token)
    writer.name("expires_in")
    nullableIntAdapter.toJson(writer, value_.expires_in)
    writer.name("refresh_token_expires_in")
    nullableIntAdapter.toJson(writer, value_.refresh_token_expires_in)
    writer.name("session_id")
    nullableStringAdapter.toJson(writer, value_.session_id)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("error_description")
    nullableStringAdapter.toJson(writer, value_.error_description)
    writer.endObject()
  }
}

/*
 * Reads and writes EntryConfig as JSON with Moshi, covering four Boolean flags, a locale string
 * and a nested EntryThirdParty object. fromJson records in a mask which of the six keys it saw. If
 * all six appeared it calls the constructor directly; otherwise it calls the reflective defaults
 * constructor, looked up once and kept in constructorRef. toJson emits the six keys in option
 * order.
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
class EntryConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<EntryConfig>() {
  /**
   * Indices 0 to 5 here match the branch numbers and mask bits in fromJson, so keys must not be
   * reordered on one side only.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("login_with_password", "login_with_password_popup",
      "login_with_social", "register", "locale", "third_party")

  /**
   * Shared by the four Boolean flags; the boxed type is requested so that JSON null can come back
   * as null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "login_with_password")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "locale")

  /**
   * Resolved from the same Moshi instance, so third_party is parsed by whatever adapter is
   * registered for EntryThirdParty.
   */
  private val nullableEntryThirdPartyAdapter: JsonAdapter<EntryThirdParty?> =
      moshi.adapter(EntryThirdParty::class.java, emptySet(), "third_party")

  @Volatile
  private var constructorRef: Constructor<EntryConfig>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("EntryConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): EntryConfig {
    var login_with_password: Boolean? = null
    var login_with_password_popup: Boolean? = null
    var login_with_social: Boolean? = null
    var register: Boolean? = null
    var locale: String? = null
    var third_party: EntryThirdParty? = null

    // Each key read clears bit i for its index, even when its value is null; here that matches the
    // default anyway, since every EntryConfig default is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            login_with_password = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 0).inv()
        }

        1 -> {
            login_with_password_popup = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 1).inv()
        }

        2 -> {
            login_with_social = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 2).inv()
        }

        3 -> {
            register = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 3).inv()
        }

        4 -> {
            locale = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 4).inv()
        }

        5 -> {
            third_party = nullableEntryThirdPartyAdapter.fromJson(reader)
            mask0 = mask0 and (1 shl 5).inv()
        }

        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Six keys clear bits 0 to 5, leaving 0xffffffc0.
    if (mask0 == 0xffffffc0.toInt()) {
      return EntryConfig(
        login_with_password = login_with_password,
        login_with_password_popup = login_with_password_popup,
        login_with_social = login_with_social,
        register = register,
        locale = locale,
        third_party = third_party
      )
    } else {
      // Missing keys fall back to their defaults through the mask. Example: a body with only
      // register and locale clears bits 3 and 4, giving 0xffffffe7, so the other four properties
      // become null.
      val localConstructor: Constructor<EntryConfig> = this.constructorRef ?:
          EntryConfig::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
          Boolean::class.javaObjectType, Boolean::class.javaObjectType, Boolean::class.javaObjectType,
          String::class.java, EntryThirdParty::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
        login_with_password,
        login_with_password_popup,
        login_with_social,
        register,
        locale,
        third_party,
        mask0,
        null
      )
    }
  }

  /**
   * Throws on a null value instead of writing JSON null; third_party is written through its own
   * delegate and can produce a nested object.
   */
  override fun toJson(writer: JsonWriter, value_: EntryConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("login_with_password")
    nullableBooleanAdapter.toJson(writer, value_.login_with_password)
    writer.name("login_with_password_popup")
    nullableBooleanAdapter.toJson(writer, value_.login_with_password_popup)
    writer.name("login_with_social")
    nullableBooleanAdapter.toJson(writer, value_.login_with_social)
    writer.name("register")
    nullableBooleanAdapter.toJson(writer, value_.register)
    writer.name("locale")
    nullableStringAdapter.toJson(writer, value_.locale)
    writer.name("third_party")
    nullableEntryThirdPartyAdapter.toJson(writer, value_.third_party)
    writer.endObject()
  }
}

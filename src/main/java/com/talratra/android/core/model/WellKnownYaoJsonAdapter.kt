/*
 * Converts the JSON object for WellKnownYao to and from the model, reading its ten snake_case keys
 * by position in one options table. fromJson pulls each known key through a type adapter built
 * once from the Moshi instance and records in a bit mask which keys appeared. It then picks
 * between the plain constructor and a Kotlin defaults constructor that it finds by reflection and
 * caches. toJson writes every property back under the same keys in a fixed order.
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
 * Generated JSON adapter for WellKnownYao.
 */
@Suppress("unchecked_cast")
class WellKnownYaoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WellKnownYao>() {
  /**
   * Key order fixes the index that selectName returns, and that index picks both the when branch
   * and the mask bit, so reordering one without the others mixes up fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name",
      "version", "description", "openapi", "issuer_url", "dashboard", "optional",
      "disable_system_setting", "license", "developer")

  /**
   * One nullable adapter serves all six string properties, and a JSON null yields a null value
   * rather than an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "optional")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "disable_system_setting")

  private val nullableYaoLicenseAdapter: JsonAdapter<YaoLicense?> =
      moshi.adapter(YaoLicense::class.java, emptySet(), "license")

  private val nullableYaoDeveloperAdapter: JsonAdapter<YaoDeveloper?> =
      moshi.adapter(YaoDeveloper::class.java, emptySet(), "developer")

  @Volatile
  private var constructorRef: Constructor<WellKnownYao>? = null

  /**
   * Capacity 34 is exactly the length of GeneratedJsonAdapter(WellKnownYao).
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("WellKnownYao").append(')') }

  override fun fromJson(reader: JsonReader): WellKnownYao {
    var name: String? = null
    var version: String? = null
    var description: String? = null
    var openapi: String? = null
    var issuer_url: String? = null
    var dashboard: String? = null
    var optional: Map<String, Any?>? = null
    var disable_system_setting: Boolean? = null
    var license: YaoLicense? = null
    var developer: YaoDeveloper? = null
    // Each bit cleared marks a property that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys return -1, and a repeated key runs its branch again, so the last value wins.
      when (reader.selectName(options)) {
        0 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          version = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          openapi = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          issuer_url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          dashboard = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          optional = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          disable_system_setting = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          license = nullableYaoLicenseAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          developer = nullableYaoDeveloperAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing all ten low bits gives -1024, the inverse of 0x3FF, so this branch runs only when
    // every key appeared (possibly as null) and no default is needed.
    if (mask0 == -1024) {
      return WellKnownYao(
          name = name,
          version = version,
          description = description,
          openapi = openapi,
          issuer_url = issuer_url,
          dashboard = dashboard,
          optional = optional,
          disable_system_setting = disable_system_setting,
          license = license,
          developer = developer
      )
    }
    // Some properties are missing: use the synthetic defaults constructor.
    val localConstructor: Constructor<WellKnownYao> = this.constructorRef
        ?: WellKnownYao::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Map::class.java, Boolean::class.javaObjectType, YaoLicense::class.java,
            YaoDeveloper::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The defaults constructor fills in each parameter whose bit is still set; for example, JSON
    // with only name and license clears 0x1 and 0x100, leaving mask0 = -258, so the other eight
    // take their declared defaults, while the trailing null fills the marker slot.
    return localConstructor.newInstance(
        name,
        version,
        description,
        openapi,
        issuer_url,
        dashboard,
        optional,
        disable_system_setting,
        license,
        developer,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WellKnownYao?) {
    // Null is refused here, so callers that need to write null wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, even null ones, and the writer's serializeNulls setting decides
    // whether a null pair shows up in the output.
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("version")
    nullableStringAdapter.toJson(writer, value_.version)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("openapi")
    nullableStringAdapter.toJson(writer, value_.openapi)
    writer.name("issuer_url")
    nullableStringAdapter.toJson(writer, value_.issuer_url)
    writer.name("dashboard")
    nullableStringAdapter.toJson(writer, value_.dashboard)
    writer.name("optional")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.optional)
    writer.name("disable_system_setting")
    nullableBooleanAdapter.toJson(writer, value_.disable_system_setting)
    writer.name("license")
    nullableYaoLicenseAdapter.toJson(writer, value_.license)
    writer.name("developer")
    nullableYaoDeveloperAdapter.toJson(writer, value_.developer)
    writer.endObject()
  }
}

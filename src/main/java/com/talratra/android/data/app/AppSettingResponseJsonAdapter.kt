/*
 * Converts AppSettingResponse to and from a JSON object whose only handled key is "agent", passing
 * the nested value to Moshi's AppSettingAgent adapter. While reading, a bitmask records whether
 * "agent" appeared, and that choice decides which constructor builds the result.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppSettingResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AppSettingResponse>() {
  @Volatile
  private var constructorRef: Constructor<AppSettingResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("agent")

  private val nullableAppSettingAgentAdapter: JsonAdapter<AppSettingAgent?> =
      moshi.adapter(AppSettingAgent::class.java, emptySet(), "agent")

  public override fun fromJson(reader: JsonReader): AppSettingResponse {
    var agent: AppSettingAgent? = null
    // All bits set means every parameter takes its default; reading "agent" clears bit 0, so -1
    // becomes -2.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          agent = nullableAppSettingAgentAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
      }
    }
    reader.endObject()
    if (mask0 == -0x2) {
      return AppSettingResponse(agent)
    } else {
      // With no "agent" the mask stays -1, and Kotlin's default-argument constructor takes it plus
      // a null marker and uses agent's declared default.
      val localConstructor: Constructor<AppSettingResponse> = this.constructorRef ?: AppSettingResponse::class.java.getDeclaredConstructor(AppSettingAgent::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      return localConstructor.newInstance(agent, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AppSettingResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("agent")
    nullableAppSettingAgentAdapter.toJson(writer, value_.agent)
    writer.endObject()
  }

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("AppSettingResponse").append(')') }
}

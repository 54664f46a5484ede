/*
 * Converts LLMProvider to and from JSON with Moshi. Reading marks each of the five known keys it
 * sees in a bitmask and skips unknown keys. If every key appeared, the constructor is called
 * directly; otherwise a defaults constructor, found by reflection and cached, receives the mask so
 * missing keys take their declared defaults. Writing emits all five keys in a fixed order.
 */
package com.talratra.android.data.llm

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class LLMProviderJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LLMProvider>() {
  /**
   * selectName returns the index in this list, so the order here must match the 0 to 4 branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("label", "value", "type",
      "builtin", "capabilities")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "label")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "builtin")

  private val nullableMapOfStringNullableAnyAdapter:
      JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
      String::class.java, Any::class.java), emptySet(), "capabilities")

  /**
   * Looked up on the first read that lacks a key, then reused; volatile so other threads see the
   * stored value.
   */
  @Volatile
  private var constructorRef: Constructor<LLMProvider>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LLMProvider").append(')')
    }

  override fun fromJson(reader: JsonReader): LLMProvider {
    var label: String? = null
    var value_: String? = null
    var type: String? = null
    var builtin: Boolean? = false
    var capabilities: Map<String, Any?>? = null
    // All bits start set. Bits 0 to 4 stand for label, value, type, builtin and capabilities, and
    // a bit that is still set means the default is used.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key that is present but null for label, value, type or builtin throws instead of
          // falling back to its default.
          label = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("label", "label",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          builtin = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("builtin",
              "builtin", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // Unlike the other keys, a JSON null here is kept rather than rejected, and it still
          // clears bit 4.
          capabilities = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if only label and type are present, mask0 = -1 & ~1 & ~4 = 0xfffffffa, so this
    // check fails and the defaults path fills value, builtin and capabilities.
    return if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      LLMProvider(
          label = label!!,
          value = value_!!,
          type = type!!,
          builtin = builtin!!,
          capabilities = capabilities
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<LLMProvider> = this.constructorRef ?:
          LLMProvider::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Map::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the DefaultConstructorMarker parameter in the synthetic
      // constructor's signature.
      localConstructor.newInstance(
          label,
          value_,
          type,
          builtin,
          capabilities,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LLMProvider?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    stringAdapter.toJson(writer, value_.label)
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("builtin")
    booleanAdapter.toJson(writer, value_.builtin)
    writer.name("capabilities")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.capabilities)
    writer.endObject()
  }
}

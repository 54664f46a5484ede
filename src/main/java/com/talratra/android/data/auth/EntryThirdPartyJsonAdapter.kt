/*
 * Converts EntryThirdParty to and from a JSON object that has one key, providers, read through a
 * list adapter built by Moshi. fromJson clears bit 0 of mask0 when that key appears, even with a
 * null value. The mask then picks either the plain constructor or the cached synthetic defaults
 * constructor.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter` for [EntryThirdParty] with Moshi.
 */
public class EntryThirdPartyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<EntryThirdParty>() {
  /**
   * 21 characters for the prefix, 15 for the class name and 1 for ')' make 37.
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("EntryThirdParty").append(')')
    }

  private val options: JsonReader.Options = JsonReader.Options.of("providers")

  /**
   * The parameterized type List<EntryProvider> makes Moshi supply an element adapter for
   * EntryProvider.
   */
  private val nullableListOfEntryProviderAdapter: JsonAdapter<List<EntryProvider>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, EntryProvider::class.java),
      emptySet(), "providers")

  @Volatile
  private var constructorRef: Constructor<EntryThirdParty>? = null

  /**
   * Unknown keys are skipped, so extra fields in the JSON never cause a failure.
   */
  public override fun fromJson(reader: JsonReader): EntryThirdParty {
    var providers: List<EntryProvider>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          providers = nullableListOfEntryProviderAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 0).inv()
          mask0 = mask0 and 1.inv()
        }
        else -> {
          // Known name, not explicitly handled by this adapter. No action necessary.
        }
      }
    }
    reader.endObject()
    // -1 with bit 0 cleared equals -2. This happens only when the providers key appeared.
    if (mask0 == -2) {
      // All parameters with defaults are set, invoke the constructor directly
      return EntryThirdParty(
          providers = providers
      )
    }

    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<EntryThirdParty> = this.constructorRef ?:
        EntryThirdParty::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Reached when providers was absent: mask -1 leaves bit 0 set, so the constructor applies the
    // declared default.
    return localConstructor.newInstance(
        providers,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: EntryThirdParty?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("providers")
    // The providers name is written even when the list is null.
    nullableListOfEntryProviderAdapter.toJson(writer, value_.providers)
    writer.endObject()
  }
}

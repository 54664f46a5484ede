/*
 * Converts AssistantDefault to and from a JSON object with the keys assistant_id, assistant_name,
 * assistant_avatar, assistant_deleteable and placeholder. Reading fills local variables and clears
 * one bitmask bit for each key it sees. If all five keys appeared, it calls the constructor
 * directly. Otherwise it calls Kotlin's default-argument constructor, found once by reflection and
 * cached, so missing keys take their declared defaults. Writing always emits all five names.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AssistantDefaultJsonAdapter(moshi: Moshi) : JsonAdapter<AssistantDefault>() {
  @Volatile
  private var constructorRef: Constructor<AssistantDefault>? = null

  /**
   * selectName returns an index from this order, and the when branches and mask bits in fromJson
   * depend on it, so reordering names means updating both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("assistant_id", "assistant_name", "assistant_avatar",
      "assistant_deleteable", "placeholder")

  /**
   * One adapter serves all three string keys.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assistantId")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "assistantDeleteable")

  /**
   * Any decodes to Moshi's standard type for the JSON value, such as a map, list, string, double,
   * boolean or null.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "placeholder")

  public override fun fromJson(reader: JsonReader): AssistantDefault {
    var assistantId: String? = null
    var assistantName: String? = null
    var assistantAvatar: String? = null
    var assistantDeleteable: Boolean? = null
    var placeholder: Any? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          assistantId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          assistantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          assistantAvatar = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          assistantDeleteable = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          placeholder = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
      }
    }
    reader.endObject()
    // -0x20 is -1 with bits 0 to 4 cleared, meaning all five keys were read, even if some held
    // explicit null.
    if (mask0 == -0x20) {
      return AssistantDefault(
          assistantId = assistantId,
          assistantName = assistantName,
          assistantAvatar = assistantAvatar,
          assistantDeleteable = assistantDeleteable,
          placeholder = placeholder
      )
    } else {
      // Example: with only assistant_id and placeholder present, mask is -1 & ~0x1 & ~0x10 = -18,
      // so bits 1, 2 and 3 tell this constructor to default name, avatar and deleteable.
      val localConstructor: Constructor<AssistantDefault> = this.constructorRef ?: AssistantDefault::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaObjectType, Any::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      return localConstructor.newInstance(
          assistantId,
          assistantName,
          assistantAvatar,
          assistantDeleteable,
          placeholder,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AssistantDefault?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assistant_id")
    nullableStringAdapter.toJson(writer, value_.assistantId)
    writer.name("assistant_name")
    nullableStringAdapter.toJson(writer, value_.assistantName)
    writer.name("assistant_avatar")
    nullableStringAdapter.toJson(writer, value_.assistantAvatar)
    writer.name("assistant_deleteable")
    nullableBooleanAdapter.toJson(writer, value_.assistantDeleteable)
    writer.name("placeholder")
    nullableAnyAdapter.toJson(writer, value_.placeholder)
    writer.endObject()
  }

  /**
   * 38 is the exact length of the returned label.
   */
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AssistantDefault").append(')') }
}

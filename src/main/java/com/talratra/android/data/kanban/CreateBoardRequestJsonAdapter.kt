/*
 * Reads and writes CreateBoardRequest as a JSON object with the keys name, icon and color. name is
 * required, so it has no mask bit, and if it is missing a missing-property error is thrown
 * whichever constructor path runs. Reading icon or color clears that key's mask bit. When both
 * optional keys were present, the constructor is called directly; otherwise a cached reflective
 * constructor gives the absent ones their declared null defaults.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CreateBoardRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CreateBoardRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("name", "icon", "color")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "icon")

  @Volatile
  private var constructorRef: Constructor<CreateBoardRequest>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CreateBoardRequest").append(')') }

  override fun fromJson(reader: JsonReader): CreateBoardRequest {
    var name: String? = null
    var icon: String? = null
    var color: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // No mask bit is cleared because name has no default; its presence is checked once the
        // object ends.
        0 -> name = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> {
          // An explicit JSON null counts as present and clears the bit like any other value.
          icon = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          color = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 has only bits 1 and 2 cleared, while bit 0 stays set because name never touches
    // it. Example: {"name":"Ops","icon":"star"} gives 0xfffffffd, so the reflective path runs with
    // color left to its default.
    if (mask0 == 0xfffffff9.toInt()) {
      return CreateBoardRequest(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        icon = icon,
        color = color,
      )
    } else {
      val localConstructor: Constructor<CreateBoardRequest> = this.constructorRef ?:
          CreateBoardRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The same null check on name runs here, so a missing name never reaches the constructor.
      return localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          icon,
          color,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CreateBoardRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three keys are written in order; a null icon or color appears only if the writer's
    // serializeNulls setting allows it.
    writer.beginObject()
    writer.name("name")
    this.stringAdapter.toJson(writer, value_.name)
    writer.name("icon")
    this.nullableStringAdapter.toJson(writer, value_.icon)
    writer.name("color")
    this.nullableStringAdapter.toJson(writer, value_.color)
    writer.endObject()
  }
}

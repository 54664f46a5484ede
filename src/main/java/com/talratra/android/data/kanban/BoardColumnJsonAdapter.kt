/*
 * Converts BoardColumn to and from JSON with Moshi. fromJson reads each recognized key through an
 * adapter for its type and records in a bit mask which keys appeared. It then builds the object
 * directly when all six keys appeared. Otherwise it uses the Kotlin defaults constructor, so
 * absent keys take their declared defaults. toJson writes all six keys in a fixed order, including
 * a null icon or color.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BoardColumnJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BoardColumn>() {
  /**
   * The index of each name here is its branch number in fromJson's when, so this order must match
   * those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("column_id",
      "name", "icon", "color", "position", "collapsed")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "columnId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "icon")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "position")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "collapsed")

  /**
   * Holds the defaults constructor, which is looked up the first time an object is missing some
   * keys and then reused.
   */
  @Volatile
  private var constructorRef: Constructor<BoardColumn>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("BoardColumn").append(')')
  }

  @Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
  override fun fromJson(reader: JsonReader): BoardColumn {
      var columnId: String? = null
      var name: String? = null
      var icon: String? = null
      var color: String? = null
      var position: Int? = 0
      var collapsed: Boolean? = false
      // Starts with every bit set. Each bit still set at the end marks a parameter whose key never
      // appeared: bit 0 is columnId and bit 5 is collapsed.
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
            // An explicit JSON null for a non-null field throws here instead of falling back to
            // the default.
            columnId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("columnId",
                "column_id", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
          }
          1 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                reader)
            mask0 = mask0 and 0xfffffffd.toInt()
          }
          2 -> {
            // icon and color accept a JSON null, which is stored as null and still clears the
            // field's bit.
            icon = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
          }
          3 -> {
            color = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
          }
          4 -> {
            position = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position",
                "position", reader)
            mask0 = mask0 and 0xffffffef.toInt()
          }
          5 -> {
            collapsed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("collapsed",
                "collapsed", reader)
            mask0 = mask0 and 0xffffffdf.toInt()
          }
        }
      }
      reader.endObject()
      // Reading all six keys clears bits 0 to 5, which leaves 0xffffffc0. For example, an object
      // with only column_id and name leaves 0xfffffffc, so the reflective path runs instead.
      if (mask0 == 0xffffffc0.toInt()) {
        // All parameters with defaults are set, invoke the constructor directly
        return BoardColumn(
            columnId = columnId as String,
            name = name as String,
            icon = icon,
            color = color,
            position = position as Int,
            collapsed = collapsed as Boolean
        )
      }
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<BoardColumn> = this.constructorRef ?:
          BoardColumn::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
      }
      // Each set bit in the mask tells the defaults constructor to use the declared default for
      // that argument. In the example above, that applies to icon, color, position and collapsed.
      // The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          columnId,
          name,
          icon,
          color,
          position,
          collapsed,
          mask0,
          null
      )
  }

  override fun toJson(writer: JsonWriter, value_: BoardColumn?) {
      if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("column_id")
      stringAdapter.toJson(writer, value_.columnId)
      writer.name("name")
      stringAdapter.toJson(writer, value_.name)
      writer.name("icon")
      nullableStringAdapter.toJson(writer, value_.icon)
      writer.name("color")
      nullableStringAdapter.toJson(writer, value_.color)
      writer.name("position")
      intAdapter.toJson(writer, value_.position)
      writer.name("collapsed")
      booleanAdapter.toJson(writer, value_.collapsed)
      writer.endObject()
  }
}

/*
 * Converts BoardSummary values to and from JSON objects with the keys board_id, name, icon, color,
 * position, task_count and created_at, handing each value to a String, nullable String or Int
 * adapter taken from the Moshi instance. fromJson records in a bit mask which keys it read, then
 * either calls the constructor directly or uses a constructor found by reflection that fills
 * absent values with their declared defaults. That reflective constructor is looked up once and
 * cached in constructorRef. toJson writes all seven keys in a fixed order.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BoardSummaryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BoardSummary>() {
  /**
   * selectName returns an index into this list, so board_id is 0 and created_at is 6, matching
   * both the branches and the mask bits in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("board_id", "name", "icon",
      "color", "position", "task_count", "created_at")

  /**
   * Shared by boardId and name, both of which reject JSON null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "boardId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "icon")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "position")

  /**
   * Filled on the first read that lacks a key; if two threads get there together, each may look it
   * up and the last assignment stays.
   */
  @Volatile
  private var constructorRef: Constructor<BoardSummary>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("BoardSummary").append(')') }

  override fun fromJson(reader: JsonReader): BoardSummary {
    var boardId: String? = null
    var name: String? = null
    var icon: String? = null
    var color: String? = null
    var position: Int? = 0
    var taskCount: Int? = 0
    var createdAt: String? = null
    // Starts with every bit set, and each branch clears bit i when key i is read, so a bit still
    // set after the loop marks an absent key.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a non-null property throws at once with both the Kotlin and JSON
          // names, instead of falling back to a default.
          boardId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("boardId",
              "board_id", reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          name = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          // An explicit JSON null still clears the bit, so it counts as present and overrides the
          // default.
          icon = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          color = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          position = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position",
              "position", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          taskCount = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskCount",
              "task_count", reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          createdAt = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has exactly bits 0 to 6 cleared, meaning all seven keys were read and every
    // argument is known.
    if (mask0 == 0xffffff80.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return BoardSummary(
        boardId = boardId!!,
        name = name!!,
        icon = icon,
        color = color,
        position = position!!,
        taskCount = taskCount!!,
        createdAt = createdAt,
      )
    } else {
      // Example: {"board_id":"b1","name":"Ops"} leaves mask0 at 0xfffffffc, so bits 2 to 6 tell
      // this constructor to use defaults for icon, color, position, taskCount and createdAt.
      val localConstructor: Constructor<BoardSummary> = this.constructorRef ?:
          BoardSummary::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          boardId,
          name,
          icon,
          color,
          position,
          taskCount,
          createdAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BoardSummary?) {
    // Callers that need to write null must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null icon, color or createdAt values are handed to the writer, whose serializeNulls setting
    // decides whether those keys appear.
    writer.beginObject()
    writer.name("board_id")
    this.stringAdapter.toJson(writer, value_.boardId)
    writer.name("name")
    this.stringAdapter.toJson(writer, value_.name)
    writer.name("icon")
    this.nullableStringAdapter.toJson(writer, value_.icon)
    writer.name("color")
    this.nullableStringAdapter.toJson(writer, value_.color)
    writer.name("position")
    this.intAdapter.toJson(writer, value_.position)
    writer.name("task_count")
    this.intAdapter.toJson(writer, value_.taskCount)
    writer.name("created_at")
    this.nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}

/*
 * Reads and writes a Board as a JSON object with snake_case keys. fromJson walks the keys and
 * clears one mask bit per field seen. When all eight keys were present it builds the Board
 * directly. Otherwise it calls Kotlin's synthetic default-argument constructor by reflection,
 * passing the mask so that unset fields take their declared defaults. toJson writes every field
 * back under the same keys.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class BoardJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Board>() {
  /**
   * Key order fixes the index selectName returns, which the when branches and mask bits rely on:
   * board_id is index 0 and bit 0, created_at is index 7 and bit 7.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("board_id", "name", "icon",
      "color", "position", "task_count", "columns", "created_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "boardId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "icon")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "position")

  private val listOfBoardColumnAdapter: JsonAdapter<List<BoardColumn>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, BoardColumn::class.java),
      emptySet(), "columns")

  @Volatile
  private var constructorRef: Constructor<Board>? = null

  /**
   * Capacity 27 is the exact length of GeneratedJsonAdapter(Board).
   */
  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Board").append(')') }

  override fun fromJson(reader: JsonReader): Board {
    var boardId: String? = null
    var name: String? = null
    var icon: String? = null
    var color: String? = null
    var position: Int? = 0
    var taskCount: Int? = 0
    var columns: List<BoardColumn>? = null
    var createdAt: String? = null
    // Starts with all bits set; each key read clears its bit, so a set bit among the low eight
    // marks an absent key.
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
          // An explicit JSON null for a non-null property fails here, naming both the Kotlin and
          // JSON names, rather than falling back to a default.
          boardId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("boardId", "board_id",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // Null is accepted and still clears the bit, so an explicit null overrides any default
          // for icon.
          icon = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          color = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          position = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position", "position",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          taskCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskCount",
              "task_count", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          columns = listOfBoardColumnAdapter.fromJson(reader) ?: throw Util.unexpectedNull("columns",
              "columns", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // Only when bits 0 to 7 are all cleared does the mask equal 0xffffff00; a body with just
    // board_id and name leaves 0xfffffffc and takes the reflective path.
    if (mask0 == 0xffffff00.toInt()) {
    return Board(
      boardId = boardId!!,
      name = name!!,
      icon = icon,
      color = color,
      position = position!!,
      taskCount = taskCount!!,
      columns = columns!!,
      createdAt = createdAt
    )
    }
    // The eight property types are followed by the Int mask and the marker type, which select
    // Kotlin's synthetic default constructor.
    val localConstructor = constructorRef ?:
        Board::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, List::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // Fields whose bit is still set are ignored by that constructor and get Board's defaults; the
    // trailing null fills the marker slot.
    return localConstructor.newInstance(
      boardId,
      name,
      icon,
      color,
      position,
      taskCount,
      columns,
      createdAt,
      mask0,
      null
    )
  }

  /**
   * Null input throws, so callers that need null must wrap this adapter with nullSafe(); keys are
   * written in a fixed order.
   */
  override fun toJson(writer: JsonWriter, value_: Board?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("board_id")
    stringAdapter.toJson(writer, value_.boardId)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, value_.icon)
    writer.name("color")
    nullableStringAdapter.toJson(writer, value_.color)
    writer.name("position")
    intAdapter.toJson(writer, value_.position)
    writer.name("task_count")
    intAdapter.toJson(writer, value_.taskCount)
    writer.name("columns")
    listOfBoardColumnAdapter.toJson(writer, value_.columns)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}

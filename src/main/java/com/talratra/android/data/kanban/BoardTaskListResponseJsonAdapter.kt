/*
 * Reads and writes BoardTaskListResponse as a JSON object with the keys tasks and total, using a
 * List<TaskItem> adapter and an Int adapter taken from the Moshi instance. fromJson records in a
 * bit mask which of the two keys appeared, then calls the constructor directly when both did.
 * Otherwise it uses a cached reflective constructor so that the declared defaults fill the gaps.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BoardTaskListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BoardTaskListResponse>() {
  /**
   * Index 0 is tasks and 1 is total, which are also the mask bits cleared in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tasks", "total")

  /**
   * Each element is converted by whatever adapter the Moshi instance holds for TaskItem.
   */
  private val listOfTaskItemAdapter: JsonAdapter<List<TaskItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TaskItem::class.java), emptySet(),
      "tasks")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "total")

  @Volatile
  private var constructorRef: Constructor<BoardTaskListResponse>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("BoardTaskListResponse").append(')') }

  override fun fromJson(reader: JsonReader): BoardTaskListResponse {
    var tasks: List<TaskItem>? = null
    var total: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws here; only a missing key leads to the default.
          tasks = this.listOfTaskItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tasks",
              "tasks", reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          total = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
              reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // Example: {"total":3} clears only bit 1, leaving 0xfffffffe, so the reflective path passes
    // tasks as null and the constructor substitutes emptyList().
    if (mask0 == 0xfffffffc.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return BoardTaskListResponse(
        tasks = tasks!!,
        total = total!!,
      )
    } else {
      // Cached after the first lookup so that later partial responses skip the reflection cost.
      val localConstructor: Constructor<BoardTaskListResponse> = this.constructorRef ?:
          BoardTaskListResponse::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          tasks,
          total,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BoardTaskListResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both keys are always written, since neither property is nullable.
    writer.beginObject()
    writer.name("tasks")
    this.listOfTaskItemAdapter.toJson(writer, value_.tasks)
    writer.name("total")
    this.intAdapter.toJson(writer, value_.total)
    writer.endObject()
  }
}

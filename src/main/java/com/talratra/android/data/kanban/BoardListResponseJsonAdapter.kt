/*
 * Reads and writes a BoardListResponse whose only key is boards. A single mask bit records whether
 * boards appeared. If it did, the primary constructor is called. Otherwise the reflective default
 * constructor, looked up once and cached in constructorRef, lets boards take its empty-list
 * default.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class BoardListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BoardListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("boards")

  private val listOfBoardSummaryAdapter: JsonAdapter<List<BoardSummary>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, BoardSummary::class.java),
      emptySet(), "boards")

  @Volatile
  private var constructorRef: Constructor<BoardListResponse>? = null

  /**
   * Capacity 39 matches the length of GeneratedJsonAdapter(BoardListResponse).
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("BoardListResponse").append(')') }

  override fun fromJson(reader: JsonReader): BoardListResponse {
    var boards: List<BoardSummary>? = null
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
          // An explicit boards: null throws instead of becoming an empty list.
          boards = listOfBoardSummaryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("boards",
              "boards", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xfffffffe means bit 0 was cleared by reading boards; a body such as {} keeps -1 and takes
    // the default path.
    if (mask0 == 0xfffffffe.toInt()) {
    return BoardListResponse(
      boards = boards!!
    )
    }
    // The lookup happens once; later decodes reuse constructorRef.
    val localConstructor = constructorRef ?:
        BoardListResponse::class.java.getDeclaredConstructor(List::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    return localConstructor.newInstance(
      boards,
      mask0,
      null
    )
  }

  /**
   * Null input throws unless this adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: BoardListResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("boards")
    listOfBoardSummaryAdapter.toJson(writer, value_.boards)
    writer.endObject()
  }
}

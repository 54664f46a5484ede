/*
 * Converts WorkspaceOptionsResponse to and from JSON, decoding has_online_nodes and data through
 * cached delegate adapters. fromJson records which keys appeared in a bit mask. With both keys
 * present it calls the constructor directly. Otherwise it reflects once for the default-argument
 * constructor, caches it in constructorRef and lets absent keys take the defaults false and
 * emptyList().
 */
package com.talratra.android.data.workspace

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class WorkspaceOptionsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<WorkspaceOptionsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("has_online_nodes", "data")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "hasOnlineNodes")

  private val listOfWorkspaceAdapter: JsonAdapter<List<Workspace>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Workspace::class.java),
      emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<WorkspaceOptionsResponse>? = null

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("WorkspaceOptionsResponse").append(')') }

  override fun fromJson(reader: JsonReader): WorkspaceOptionsResponse {
    // Starts as false, not null, because the reflective constructor takes a primitive boolean and
    // could not unbox null when the key is missing.
    var hasOnlineNodes: Boolean? = false
    var data_: List<Workspace>? = null
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for either key throws rather than falling back to the default.
          hasOnlineNodes = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("hasOnlineNodes", "has_online_nodes", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          data_ = listOfWorkspaceAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("data_", "data", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // Example: {"has_online_nodes":true} leaves mask0 = 0xfffffffd with bit 1 still set, so the
    // reflective path runs and data becomes emptyList().
    if (mask0 == 0xfffffffc.toInt()) {
      return WorkspaceOptionsResponse(
        hasOnlineNodes = hasOnlineNodes!!,
        data = data_ as List<Workspace>,
      )
    } else {
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<WorkspaceOptionsResponse> =
          this.constructorRef ?:
          WorkspaceOptionsResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          hasOnlineNodes,
          data_,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: WorkspaceOptionsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("has_online_nodes")
    // Both keys are always written, so a list that was missing on input still serializes back as
    // an empty array.
    booleanAdapter.toJson(writer, value_.hasOnlineNodes)
    writer.name("data")
    listOfWorkspaceAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}

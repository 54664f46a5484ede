/*
 * Reads and writes the JSON form of Workspace with Moshi, mapping snake_case keys such as node_os
 * to the Kotlin properties. fromJson walks the object once, matches each key against options,
 * decodes it with one of the cached delegate adapters and clears that key's bit in a presence
 * mask. When all 13 keys appeared it calls the Workspace constructor directly. Otherwise it uses
 * the default-argument constructor, found by reflection and kept in constructorRef, so absent keys
 * take their defaults. toJson writes all 13 names in a fixed order.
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

class WorkspaceJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Workspace>() {
  /**
   * selectName returns a key's index in this list, so the order here must match the numbered
   * branches in fromJson; for example "node_os" is index 5 and lands in nodeOs.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("id", "name", "owner", "node", "node_name", "node_os", "node_arch",
      "node_kind", "node_online", "node_capabilities", "labels", "created_at", "updated_at")

  /**
   * Shared by id and name, the two properties that reject JSON null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Shared by every optional string property; a JSON null decodes to Kotlin null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "owner")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "nodeOnline")

  private val nullableMapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Boolean::class.javaObjectType), emptySet(), "nodeCapabilities")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "labels")

  @Volatile
  private var constructorRef: Constructor<Workspace>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Workspace").append(')') }

  override fun fromJson(reader: JsonReader): Workspace {
    var id: String? = null
    var name: String? = null
    var owner: String? = null
    var node: String? = null
    var nodeName: String? = null
    var nodeOs: String? = null
    var nodeArch: String? = null
    var nodeKind: String? = null
    var nodeOnline: Boolean? = null
    var nodeCapabilities: Map<String, Boolean>? = null
    var labels: Map<String, String>? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    // Starts with every bit set; each decoded key clears bit n for its options index n, so after
    // the loop a set bit marks a key the JSON lacked.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is decoded again, overwrites the earlier value and clears the same bit, so
      // the last occurrence wins.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for id throws a JsonDataException naming the property and JSON path
          // instead of storing null.
          id = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // An explicit null still clears the bit, so a present null reaches the constructor as
          // null and the default does not apply.
          owner = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          node = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          nodeName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          nodeOs = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          nodeArch = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          nodeKind = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          nodeOnline = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          nodeCapabilities = nullableMapOfStringBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          labels = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffe000 has exactly the low 13 bits cleared, so this path runs only when all 13 keys were
    // seen; the casts on id and name hold because their branches throw on null.
    if (mask0 == 0xffffe000.toInt()) {
      return Workspace(
        id = id as String,
        name = name as String,
        owner = owner,
        node = node,
        nodeName = nodeName,
        nodeOs = nodeOs,
        nodeArch = nodeArch,
        nodeKind = nodeKind,
        nodeOnline = nodeOnline,
        nodeCapabilities = nodeCapabilities,
        labels = labels,
        createdAt = createdAt,
        updatedAt = updatedAt,
      )
    } else {
      // Looks up the Kotlin default-argument constructor, which takes the 13 property types plus
      // an Int mask and the marker. For example, JSON with only id and name leaves mask0 =
      // 0xfffffffc, so the 11 properties whose bits are still set take their declared defaults.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<Workspace> =
          this.constructorRef ?:
          Workspace::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaObjectType,
          Map::class.java, Map::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter; for bit-set properties that constructor
      // ignores the passed placeholder.
      return localConstructor.newInstance(
          id,
          name,
          owner,
          node,
          nodeName,
          nodeOs,
          nodeArch,
          nodeKind,
          nodeOnline,
          nodeCapabilities,
          labels,
          createdAt,
          updatedAt,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Workspace?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every name is written even when its value is null; whether those null entries appear in the
    // output follows the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("owner")
    nullableStringAdapter.toJson(writer, value_.owner)
    writer.name("node")
    nullableStringAdapter.toJson(writer, value_.node)
    writer.name("node_name")
    nullableStringAdapter.toJson(writer, value_.nodeName)
    writer.name("node_os")
    nullableStringAdapter.toJson(writer, value_.nodeOs)
    writer.name("node_arch")
    nullableStringAdapter.toJson(writer, value_.nodeArch)
    writer.name("node_kind")
    nullableStringAdapter.toJson(writer, value_.nodeKind)
    writer.name("node_online")
    nullableBooleanAdapter.toJson(writer, value_.nodeOnline)
    writer.name("node_capabilities")
    nullableMapOfStringBooleanAdapter.toJson(writer, value_.nodeCapabilities)
    writer.name("labels")
    nullableMapOfStringStringAdapter.toJson(writer, value_.labels)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}

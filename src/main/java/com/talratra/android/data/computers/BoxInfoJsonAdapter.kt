/*
 * Converts BoxInfo to and from JSON objects with Moshi, mapping the snake_case keys in options to
 * BoxInfo properties. fromJson reads each known key through a per-type delegate adapter. It
 * rejects JSON null for kind, id, display_name, status and vnc, skips unknown keys, and records
 * which keys it saw in a bitmask. When all 18 keys are present it calls the primary constructor
 * directly; otherwise it passes the bitmask to BoxInfo's defaults constructor, which is looked up
 * once by reflection and cached in constructorRef. toJson writes the same 18 keys in the order of
 * options.
 */
package com.talratra.android.data.computers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BoxInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BoxInfo>() {
    /**
     * The position of each name here is the index selectName returns in fromJson and the mask bit
     * cleared for that key, so reordering or inserting names must also shift the matching when
     * branches and the 0xfffc0000 check.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("kind", "id", "display_name",
            "container_id", "node_id", "owner", "status", "policy", "labels", "image", "mode", "addr",
            "created_at", "last_active", "process_count", "vnc", "workspace_id", "system")

    /**
     * Shared by the four properties that must be non-null strings; a JSON null read through it
     * yields null, which fromJson turns into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "kind")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "containerId")

    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "labels")

    /**
     * Uses the boxed Integer type so process_count may be null, unlike booleanAdapter, which binds
     * the primitive boolean.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "processCount")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "vnc")

    private val nullableSystemInfoAdapter: JsonAdapter<SystemInfo?> = moshi.adapter(SystemInfo::class.java,
            emptySet(), "system")

    /**
     * Filled by the first fromJson call that needs defaults; two racing threads may each look it
     * up, and whichever writes last is kept, since both find the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<BoxInfo>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("BoxInfo").append(')')
    }

    /**
     * Expects the reader to be positioned at a JSON object; keys may come in any order, and a
     * repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): BoxInfo {
        var kind: String? = null
        var id: String? = null
        var displayName: String? = null
        var containerId: String? = null
        var nodeId: String? = null
        var owner: String? = null
        var status: String? = null
        var policy: String? = null
        var labels: Map<String, String>? = null
        var image: String? = null
        var mode: String? = null
        var addr: String? = null
        var createdAt: String? = null
        var lastActive: String? = null
        var processCount: Int? = null
        // Starts as false only so the variable has a value; when vnc is absent its bit stays set,
        // and the defaults constructor ignores this false in favor of BoxInfo's own default.
        var vnc: Boolean? = false
        var workspaceId: String? = null
        var system: SystemInfo? = null
        // All 32 bits start set; each key read clears its own bit from 0 to 17, so a set bit in
        // the low 18 means that property was missing from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Fails with a JsonDataException naming both the property and the JSON key
                    // when kind is JSON null.
                    kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("kind", "kind",
                            reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                            "id", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    displayName = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("displayName", "display_name", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    // Absent and null both leave containerId null, but only presence clears bit 3,
                    // so an explicit null is passed as null while an absent key gets the
                    // constructor default.
                    containerId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    nodeId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    owner = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    status = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    policy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    labels = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    image = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    mode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    addr = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> {
                    lastActive = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    processCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                15 -> {
                    vnc = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vnc",
                            "vnc", reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                16 -> {
                    workspaceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 16).inv()
                }
                17 -> {
                    system = nullableSystemInfoAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 17).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with every key present, bits 0 to 17 are all cleared, leaving 0xfffc0000 (the
        // untouched upper 14 bits), so the primary constructor is used; if only vnc is missing,
        // bit 15 stays set, mask0 is 0xfffc8000 and the else branch runs.
        if (mask0 == 0xfffc0000.toInt()) {
            // Each cast or !! below is on a property whose case rejects null and whose bit is
            // clear here, so that case ran and assigned a non-null value.
            @Suppress("UNCHECKED_CAST")
            return BoxInfo(
                kind = kind as String,
                id = id as String,
                displayName = displayName as String,
                containerId = containerId,
                nodeId = nodeId,
                owner = owner,
                status = status as String,
                policy = policy,
                labels = labels,
                image = image,
                mode = mode,
                addr = addr,
                createdAt = createdAt,
                lastActive = lastActive,
                processCount = processCount,
                vnc = vnc!!,
                workspaceId = workspaceId,
                system = system
            )
        } else {
            // Resolves the Kotlin defaults constructor: the 18 property types in declaration
            // order, then an int bitmask and the marker type; each set bit in the mask makes that
            // parameter take its declared default instead of the value passed.
            val localConstructor: Constructor<BoxInfo> = this.constructorRef ?:
                    BoxInfo::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    Map::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaObjectType,
                    Boolean::class.javaPrimitiveType, String::class.java, SystemInfo::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The trailing null fills the marker parameter, whose only role is to keep this
            // constructor's signature distinct.
            return localConstructor.newInstance(
                kind,
                id,
                displayName,
                containerId,
                nodeId,
                owner,
                status,
                policy,
                labels,
                image,
                mode,
                addr,
                createdAt,
                lastActive,
                processCount,
                vnc,
                workspaceId,
                system,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BoxInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Nulls in the nullable properties go out as nullValue, and whether their keys then appear
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("kind")
        stringAdapter.toJson(writer, value_.kind)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("display_name")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("container_id")
        nullableStringAdapter.toJson(writer, value_.containerId)
        writer.name("node_id")
        nullableStringAdapter.toJson(writer, value_.nodeId)
        writer.name("owner")
        nullableStringAdapter.toJson(writer, value_.owner)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("policy")
        nullableStringAdapter.toJson(writer, value_.policy)
        writer.name("labels")
        nullableMapOfStringStringAdapter.toJson(writer, value_.labels)
        writer.name("image")
        nullableStringAdapter.toJson(writer, value_.image)
        writer.name("mode")
        nullableStringAdapter.toJson(writer, value_.mode)
        writer.name("addr")
        nullableStringAdapter.toJson(writer, value_.addr)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("last_active")
        nullableStringAdapter.toJson(writer, value_.lastActive)
        writer.name("process_count")
        nullableIntAdapter.toJson(writer, value_.processCount)
        writer.name("vnc")
        booleanAdapter.toJson(writer, value_.vnc)
        writer.name("workspace_id")
        nullableStringAdapter.toJson(writer, value_.workspaceId)
        writer.name("system")
        nullableSystemInfoAdapter.toJson(writer, value_.system)
        writer.endObject()
    }
}

/*
 * Converts DirEntry to and from a JSON object with the keys name, is_dir, size and mod_time.
 * fromJson reads the object once. It matches each key by its position in options, hands the value
 * to the matching delegate adapter, and clears one bit of mask0 for each key it sees. After the
 * loop, the mask decides between the plain constructor and a cached reflective one that fills
 * missing fields with DirEntry's defaults. toJson always writes all four keys in the same order.
 */
package com.talratra.android.data.workspace

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DirEntryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DirEntry>() {
    @OptIn(ExperimentalStdlibApi::class)
    private val options: JsonReader.Options = JsonReader.Options.of("name", "is_dir", "size",
        "mod_time")

    @OptIn(ExperimentalStdlibApi::class)
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    @OptIn(ExperimentalStdlibApi::class)
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isDir")

    @OptIn(ExperimentalStdlibApi::class)
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "size")

    @OptIn(ExperimentalStdlibApi::class)
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "modTime")

    @Volatile
    private var constructorRef: Constructor<DirEntry>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("DirEntry").append(')')
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun fromJson(reader: JsonReader): DirEntry {
        // These starting values are replaced only when their key appears; mask0, not these values,
        // records which fields came from the JSON.
        var name: String? = null
        var isDir: Boolean? = false
        var size: Long? = 0L
        var modTime: String? = null

        // Bits 0 to 3 stand for name, is_dir, size and mod_time, and a set bit means the key was
        // absent; for example, JSON with only name and size leaves 0xfffffffa.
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
                    name = stringAdapter.fromJson(reader)
                    // A JSON null for name, is_dir or size throws instead of falling back to the
                    // default, because those properties are non-null.
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // is_dir
                    isDir = booleanAdapter.fromJson(reader)
                    if (isDir == null) {
                        throw Util.unexpectedNull("isDir", "is_dir", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    size = longAdapter.fromJson(reader)
                    if (size == null) {
                        throw Util.unexpectedNull("size", "size", reader)
                    }
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // mod_time
                    modTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Equals 0xfffffff0 only when all four low bits were cleared, so every key appeared; a
        // repeated key clears the same bit again and its last value wins.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are present.
            return DirEntry(
                name = name!!,
                isDir = isDir!!,
                size = size!!,
                modTime = modTime
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DirEntry> = this.constructorRef ?:
                DirEntry::class.java.getDeclaredConstructor(String::class.java,
                    Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which arguments to replace with defaults, and the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                name,
                isDir,
                size,
                modTime,
                mask0,
                null
            )
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun toJson(writer: JsonWriter, value_: DirEntry?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("is_dir")
        booleanAdapter.toJson(writer, value_.isDir)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("mod_time")
        // modTime may be null; whether the null mod_time pair is written or dropped depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.modTime)
        writer.endObject()
    }
}

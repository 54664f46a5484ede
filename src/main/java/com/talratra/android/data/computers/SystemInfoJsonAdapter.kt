/*
 * Converts SystemInfo to and from a JSON object with Moshi, sharing one delegate adapter per field
 * type. Reading matches names against a fixed option list whose index picks the branch and the bit
 * cleared in a presence mask. If every field appeared, the primary constructor is called directly;
 * otherwise Kotlin's defaults constructor, looked up by reflection and cached, fills the absent
 * ones.
 */
package com.talratra.android.data.computers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SystemInfoJsonAdapter(moshi: Moshi) : JsonAdapter<SystemInfo>() {
    /**
     * Order matters: index n selects branch n in fromJson and clears bit 1 shl n, so reordering
     * names breaks both.
     */
    private val options = JsonReader.Options.of(
        "os", "arch", "hostname", "num_cpu", "total_mem", "shell", "temp_dir",
    )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "os")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "numCpu")
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "totalMem")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "shell")

    /**
     * Caches the defaults constructor; threads racing on first use may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<SystemInfo>? = null

    override fun toString(): String =
        "GeneratedJsonAdapter(SystemInfo)"

    override fun fromJson(reader: JsonReader): SystemInfo {
        // Each present property clears its bit; missing ones fall back to the constructor defaults.
        var mask0 = -1
        var os: String? = null
        var arch: String? = null
        var hostname: String? = null
        // Starts non-null because the primitive constructor parameter cannot take null; when
        // num_cpu is absent its mask bit makes the declared default apply anyway.
        var numCpu: Int? = 0
        var totalMem: Long? = null
        var shell: String? = null
        var tempDir: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name re-enters its branch, so the last value wins.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    os = stringAdapter.fromJson(reader)
                    // An explicit JSON null for a required string throws instead of falling back
                    // to the default.
                    if (os == null) throw Util.unexpectedNull("os", "os", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    arch = stringAdapter.fromJson(reader)
                    if (arch == null) throw Util.unexpectedNull("arch", "arch", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    hostname = stringAdapter.fromJson(reader)
                    if (hostname == null) throw Util.unexpectedNull("hostname", "hostname", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    numCpu = intAdapter.fromJson(reader)
                    if (numCpu == null) throw Util.unexpectedNull("numCpu", "num_cpu", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // A JSON null here is accepted and still clears the bit, so null is passed
                    // through rather than defaulted.
                    totalMem = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    shell = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    tempDir = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
            }
        }
        reader.endObject()

        // -1 with the low seven bits cleared is -128, so all names appeared; omitting shell leaves
        // 0x20 set, giving -96 and the reflective path.
        return if (mask0 == -128) {
            SystemInfo(os as String, arch as String, hostname as String, numCpu!!, totalMem, shell, tempDir)
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?: SystemInfo::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Long::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
            // The trailing mask tells the constructor which parameters take declared defaults; the
            // final null fills the marker parameter.
            localConstructor.newInstance(os, arch, hostname, numCpu, totalMem, shell, tempDir, mask0, null)
        }
    }

    /**
     * Writes every field, in the same order as the options; null values go to the writer
     * unchanged, so their appearance depends on its null setting.
     */
    override fun toJson(writer: JsonWriter, value_: SystemInfo?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("os")
        stringAdapter.toJson(writer, value_.os)
        writer.name("arch")
        stringAdapter.toJson(writer, value_.arch)
        writer.name("hostname")
        stringAdapter.toJson(writer, value_.hostname)
        writer.name("num_cpu")
        intAdapter.toJson(writer, value_.numCpu)
        writer.name("total_mem")
        nullableLongAdapter.toJson(writer, value_.totalMem)
        writer.name("shell")
        nullableStringAdapter.toJson(writer, value_.shell)
        writer.name("temp_dir")
        nullableStringAdapter.toJson(writer, value_.tempDir)
        writer.endObject()
    }
}

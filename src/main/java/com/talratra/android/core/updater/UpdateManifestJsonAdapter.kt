/*
 * Reads and writes UpdateManifest as a JSON object keyed version, notes, pub_date and apk, passing
 * each value to a string or ApkInfo adapter taken from Moshi. fromJson tracks which keys appeared
 * in a bit mask. If all four keys appeared, it calls the plain constructor. Otherwise it calls the
 * defaults-aware constructor by reflection, so absent fields get their declared defaults. toJson
 * emits the four fields in a fixed order.
 */
package com.talratra.android.core.updater

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateManifestJsonAdapter(moshi: Moshi) : JsonAdapter<UpdateManifest>() {
    /**
     * The key order here sets the indices that selectName returns, and the when branches in
     * fromJson rely on those indices.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "notes", "pub_date",
            "apk")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "version")

    private val nullableApkInfoAdapter: JsonAdapter<ApkInfo?> =
            moshi.adapter(ApkInfo::class.java, emptySet(), "apk")

    @Volatile
    private var constructorRef: Constructor<UpdateManifest>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("UpdateManifest").append(')') }

    override fun fromJson(reader: JsonReader): UpdateManifest {
        var version: String? = null
        var notes: String? = null
        var pubDate: String? = null
        var apk: ApkInfo? = null
        // Starts with all bits set. Each key seen clears its own bit: version 0x1, notes 0x2,
        // pub_date 0x4 and apk 0x8.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped with their values, so extra manifest fields do not
                    // make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    version = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    pubDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    apk = nullableApkInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
            }
        }
        reader.endObject()
        // For example, when all four keys are present, -1 with its low four bits cleared equals
        // 0xfffffff0.
        if (mask0 == 0xfffffff0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return UpdateManifest(
                version = version,
                notes = notes,
                pubDate = pubDate,
                apk = apk
            )
        } else {
            // The constructor is looked up once and cached in the volatile field. Concurrent first
            // calls may each do the lookup, and each finds the same constructor.
            val localConstructor: Constructor<UpdateManifest> = this.constructorRef ?:
                    UpdateManifest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, ApkInfo::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells this constructor which arguments to replace with declared defaults,
            // and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                    version,
                    notes,
                    pubDate,
                    apk,
                    mask0,
                    null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: UpdateManifest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        nullableStringAdapter.toJson(writer, value.version)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value.notes)
        writer.name("pub_date")
        nullableStringAdapter.toJson(writer, value.pubDate)
        writer.name("apk")
        nullableApkInfoAdapter.toJson(writer, value.apk)
        writer.endObject()
    }
}

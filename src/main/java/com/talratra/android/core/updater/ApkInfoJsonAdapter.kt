/*
 * Reads and writes ApkInfo as a JSON object with "url" and "sha256" keys through Moshi, using one
 * nullable String adapter for both values. fromJson records which keys appeared in a bitmask and
 * uses it to pick a constructor, so absent keys fall back to the data class defaults. toJson
 * writes both names in a fixed order.
 */
package com.talratra.android.core.updater

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ClassName", "REDUNDANT_PROJECTION",
    "RedundantExplicitType", "LocalVariableName",
    "RedundantVisibilityModifier", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "DuplicatedCode", "ConstPropertyName"
)
public class ApkInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApkInfo>() {
    /**
     * selectName returns 0 for "url", 1 for "sha256" and -1 for any other name, matching the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "sha256")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "url")

    @Volatile
    private var constructorRef: Constructor<ApkInfo>? = null

    override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("ApkInfo").append(')') }

    override fun fromJson(reader: JsonReader): ApkInfo {
        var url: String? = null
        var sha256: String? = null
        // Starts with every bit set; bit 0 is cleared once "url" is read and bit 1 once "sha256"
        // is read, even when the value is an explicit null. A repeated key overwrites the earlier
        // value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    sha256 = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Seeing both keys clears bits 0 and 1 of -1, giving 0xfffffffc, and the plain constructor
        // is enough.
        if (mask0 == 0xfffffffc.toInt()) {
            return ApkInfo(
                url = url,
                sha256 = sha256,
            )
        }
        // Otherwise the Kotlin default-arguments constructor is used, where each set bit means
        // "use the default": {"url":"x"} gives mask 0xfffffffe, so url is "x" and sha256 takes its
        // default of null.
        val constructorRef = this.constructorRef ?: ApkInfo::class.java.
                getDeclaredConstructor(String::class.java, String::class.java, Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return constructorRef.newInstance(
            url,
            sha256,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApkInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("sha256")
        nullableStringAdapter.toJson(writer, value_.sha256)
        writer.endObject()
    }
}

/*
 * Converts AppSettingAgent to and from JSON and hands the nested default and uses objects to the
 * adapters Moshi supplies for those types. Missing keys are tracked in a two-bit mask so that the
 * reflective default-argument constructor can fill them in. toJson writes both keys in order.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppSettingAgentJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AppSettingAgent>() {
    private val options: JsonReader.Options = JsonReader.Options.of("default", "uses")

    private val nullableAssistantDefaultAdapter: JsonAdapter<AssistantDefault?> =
        moshi.adapter(AssistantDefault::class.java, emptySet(), "default")

    private val nullableAgentUsesAdapter: JsonAdapter<AgentUses?> =
        moshi.adapter(AgentUses::class.java, emptySet(), "uses")

    @Volatile
    private var constructorRef: Constructor<AppSettingAgent>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("AppSettingAgent").append(')')
    }

    override fun fromJson(reader: JsonReader): AppSettingAgent {
        var default: AssistantDefault? = null
        var uses: AgentUses? = null

        // Bit 0 tracks default and bit 1 tracks uses. Reading a key clears its bit, even when the
        // value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    default = nullableAssistantDefaultAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    uses = nullableAgentUsesAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
            }
        }

        reader.endObject()
        // -4 is -1 with both low bits cleared, so both keys were seen. With only uses present the
        // mask is -3; bit 0 stays set and default takes its declared value.
        if (mask0 == -4) {
            return AppSettingAgent(
                default
                , uses
            )
        } else {
            // This is cached after the first parse with a missing key. The signature is both
            // properties, then the int mask and the marker.
            val localConstructor: Constructor<AppSettingAgent> = constructorRef ?:
                AppSettingAgent::class.java.getDeclaredConstructor(
                    AssistantDefault::class.java, AgentUses::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { constructorRef = it }
            return localConstructor.newInstance(
                default,
                uses,
                mask0,
                null
            )
        }
    }

    /**
     * Null input throws; wrap the adapter with nullSafe() to allow it.
     */
    override fun toJson(writer: JsonWriter, value_: AppSettingAgent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("default")
        nullableAssistantDefaultAdapter.toJson(writer, value_.default)

        writer.name("uses")
        nullableAgentUsesAdapter.toJson(writer, value_.uses)

        writer.endObject()
    }
}

/*
 * Converts OAuthCallbackRequest to and from a JSON object with the keys code, state, provider and
 * locale, using Moshi. fromJson reads the keys in any order into locals and fails on a null or
 * absent value for the three required strings. It tracks in mask0 whether locale was seen. With
 * locale present it calls the constructor directly; otherwise it uses a reflectively found
 * constructor, cached in constructorRef, whose mask lets locale take its default.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class OAuthCallbackRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OAuthCallbackRequest>() {
    /**
     * selectName returns the index into this list (0 code, 1 state, 2 provider, 3 locale), so the
     * branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "state", "provider",
            "locale")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "code")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "locale")

    /**
     * Volatile so a constructor cached by one thread is seen by others; a race at worst looks it
     * up twice.
     */
    @Volatile
    private var constructorRef: Constructor<OAuthCallbackRequest>? = null

    /**
     * Capacity 42 is the exact length: 21 for the prefix, 20 for the type name, 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("OAuthCallbackRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): OAuthCallbackRequest {
        var code: String? = null
        var state: String? = null
        var provider: String? = null
        var locale: String? = null
        // Every bit starts set, and a set bit asks for that parameter's default; only bit 3, for
        // locale, is ever cleared.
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
                    code = stringAdapter.fromJson(reader)
                    // With a repeated key the last value read wins, but an explicit JSON null
                    // fails at once.
                    if (code == null) {
                        throw Util.unexpectedNull("code", "code", reader)
                    }
                }
                1 -> {
                    state = stringAdapter.fromJson(reader)
                    if (state == null) {
                        throw Util.unexpectedNull("state", "state", reader)
                    }
                }
                2 -> {
                    provider = stringAdapter.fromJson(reader)
                    if (provider == null) {
                        throw Util.unexpectedNull("provider", "provider", reader)
                    }
                }
                3 -> {
                    locale = nullableStringAdapter.fromJson(reader)
                    // Bit 3 is cleared even when the value read is JSON null, so an explicit null
                    // locale is kept rather than replaced by the default.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Holds only when locale was read, since -1 with bit 3 cleared is 0xfffffff7;
        // {"code":"a","state":"b","provider":"c"} leaves mask0 at -1 and takes the reflective
        // path.
        if (mask0 == 0xfffffff7.toInt()) {
            // All parameters with defaults are present, we can use the constructor directly
            return OAuthCallbackRequest(
                code = code ?: throw Util.missingProperty("code", "code", reader),
                state = state ?: throw Util.missingProperty("state", "state", reader),
                provider = provider ?: throw Util.missingProperty("provider", "provider",
                        reader),
                locale = locale
            )
        }
        // This is the constructor Kotlin adds for default arguments: the four values, then the Int
        // mask and a marker slot passed as null.
        val localConstructor: Constructor<OAuthCallbackRequest> = this.constructorRef ?:
        OAuthCallbackRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        val localCode: String = code ?: throw Util.missingProperty("code", "code", reader)
        val localState: String = state ?: throw Util.missingProperty("state", "state", reader)
        val localProvider: String = provider ?: throw Util.missingProperty("provider", "provider",
                reader)
        return localConstructor.newInstance(localCode, localState, localProvider, locale, mask0,
                null)
    }

    /**
     * A null value is rejected rather than written; whether a null locale emits a key depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: OAuthCallbackRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("state")
        stringAdapter.toJson(writer, value_.state)
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("locale")
        nullableStringAdapter.toJson(writer, value_.locale)
        writer.endObject()
    }
}

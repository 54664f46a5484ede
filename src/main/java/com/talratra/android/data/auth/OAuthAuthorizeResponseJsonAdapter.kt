/*
 * Converts OAuthAuthorizeResponse to and from JSON objects for Moshi. fromJson reads each known
 * key with one shared nullable String adapter and clears one bit per key in a mask. When every key
 * is present it uses the primary constructor; otherwise it uses a cached synthetic constructor
 * that applies defaults. toJson always writes the three keys in a fixed order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class OAuthAuthorizeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OAuthAuthorizeResponse>() {
    /**
     * The index order matches the case numbers below and the constructor's parameter order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("authorization_url", "state", "error")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "authorization_url")

    /**
     * Holds the defaults constructor after its first reflective lookup; volatile makes that write
     * visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<OAuthAuthorizeResponse>? = null

    override fun toString(): String {
        // The capacity of 44 equals 21 prefix characters, 22 for the class name and 1 for the
        // parenthesis.
        return buildString(44) {
            append("GeneratedJsonAdapter(").append("OAuthAuthorizeResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): OAuthAuthorizeResponse {
        var authorizationUrl: String? = null
        var state: String? = null
        var error: String? = null
        // The mask starts at -1 (all bits set); bits 0 to 2 stand for authorization_url, state and
        // error.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown names and their values are consumed and ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    authorizationUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    state = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 means all three keys were read, even if a value was JSON null. For example,
        // if only error is present, mask0 is 0xfffffffb, so bits 0 and 1 stay set and the other
        // two fields take their defaults.
        return if (mask0 == 0xfffffff8.toInt()) {
            OAuthAuthorizeResponse(
                authorization_url = authorizationUrl,
                state = state,
                error = error,
            )
        } else {
            // The lookup uses the three String parameters plus an int mask and a marker;
            // concurrent first calls may each perform the lookup.
            val localConstructor: Constructor<OAuthAuthorizeResponse> = constructorRef ?:
                OAuthAuthorizeResponse::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The trailing null fills the marker parameter that the synthetic constructor
            // signature requires.
            localConstructor.newInstance(
                authorizationUrl,
                state,
                error,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: OAuthAuthorizeResponse?) {
        // A null value is refused here; wrapping the adapter with nullSafe handles null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("authorization_url")
        nullableStringAdapter.toJson(writer, value_.authorization_url)
        writer.name("state")
        nullableStringAdapter.toJson(writer, value_.state)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}

/*
 * Converts OAuthCallbackResponse to and from JSON with Moshi. Every field is optional, so fromJson
 * never fails for a missing or null key; it only records in mask0 which of the six keys appeared.
 * If all six appeared it calls the constructor directly. Otherwise it passes the mask to a
 * constructor found by reflection and cached in constructorRef, so each absent field takes its
 * declared default. toJson writes the six keys in declaration order.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class OAuthCallbackResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OAuthCallbackResponse>() {
    /**
     * The position of each name is the index selectName returns and also the mask bit cleared for
     * that field, from id_token at bit 0 to status at bit 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id_token", "access_token",
            "refresh_token", "expires_in", "session_id", "status")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "id_token")

    /**
     * Int::class.javaObjectType asks for the boxed Integer adapter, which matches the nullable
     * Int? field; a primitive int would not.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "expires_in")

    /**
     * Volatile so the constructor one thread caches is visible to others; concurrent first calls
     * may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<OAuthCallbackResponse>? = null

    /**
     * Capacity 43 is 21 for the prefix, 21 for the type name and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("OAuthCallbackResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): OAuthCallbackResponse {
        var id_token: String? = null
        var access_token: String? = null
        var refresh_token: String? = null
        var expires_in: Int? = null
        var session_id: String? = null
        var status: String? = null
        // All bits start set; each branch clears the bit for its field, even when the value read
        // is JSON null.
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
                    id_token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    access_token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    refresh_token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    expires_in = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    session_id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 means bits 0 to 5 are all cleared, so every key was present. With only
        // access_token present, mask0 is 0xfffffffd, and the set bits 0, 2, 3, 4 and 5 make those
        // fields take their defaults.
        if (mask0 == 0xffffffc0.toInt()) {
            // All parameters with defaults are present, we can use the constructor directly
            return OAuthCallbackResponse(
                id_token = id_token,
                access_token = access_token,
                refresh_token = refresh_token,
                expires_in = expires_in,
                session_id = session_id,
                status = status
            )
        }
        // The Kotlin default-argument constructor takes the six values, an Int mask and a marker
        // parameter, passed as null below.
        val localConstructor: Constructor<OAuthCallbackResponse> = this.constructorRef ?:
                OAuthCallbackResponse::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        return localConstructor.newInstance(id_token, access_token, refresh_token, expires_in,
                session_id, status, mask0, null)
    }

    /**
     * A null value throws instead of writing JSON null; callers that need that must wrap the
     * adapter in nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: OAuthCallbackResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id_token")
        nullableStringAdapter.toJson(writer, value_.id_token)
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value_.access_token)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value_.refresh_token)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expires_in)
        writer.name("session_id")
        nullableStringAdapter.toJson(writer, value_.session_id)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.endObject()
    }
}

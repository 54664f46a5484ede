/*
 * Converts EntryVerifyResponse to and from JSON objects for Moshi. fromJson matches each key
 * against a fixed name list and reads the value with a shared nullable String or Int adapter. It
 * also records in a bitmask which keys appeared. The mask then picks between the primary
 * constructor and a cached synthetic constructor that fills in defaults. toJson writes all four
 * keys in a fixed order and rejects a null value.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EntryVerifyResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EntryVerifyResponse>() {
    /**
     * Each name's index here is the case number selectName returns, and it follows the
     * constructor's parameter order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("access_token", "status", "otp_id", "expires_in")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "access_token")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "expires_in")

    /**
     * Caches the reflective constructor lookup so it runs once in normal use; volatile makes the
     * stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<EntryVerifyResponse>? = null

    override fun toString(): String {
        // The capacity of 41 is the exact output length: 21 characters of prefix, 19 for the class
        // name and 1 for the parenthesis.
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("EntryVerifyResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): EntryVerifyResponse {
        var accessToken: String? = null
        var status: String? = null
        var otpId: String? = null
        var expiresIn: Int? = null
        // All bits start set, and reading a key clears its bit, so any bit left set marks a
        // property missing from the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped with their values, so extra fields do not fail
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    accessToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    otpId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    expiresIn = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // The low four bits are clear only when all four keys appeared, which gives 0xfffffff0.
        // For example, with only access_token and status present, mask0 is 0xfffffffc and the else
        // branch runs.
        return if (mask0 == 0xfffffff0.toInt()) {
            EntryVerifyResponse(
                access_token = accessToken,
                status = status,
                otp_id = otpId,
                expires_in = expiresIn,
            )
        } else {
            // The synthetic constructor takes the four values, the mask as a primitive int and a
            // marker; each set mask bit makes it use that parameter's default, which is null here.
            val localConstructor: Constructor<EntryVerifyResponse> = constructorRef ?:
                EntryVerifyResponse::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            localConstructor.newInstance(
                accessToken,
                status,
                otpId,
                expiresIn,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: EntryVerifyResponse?) {
        // The adapter requires a non-null value; callers that need null output must wrap it with
        // nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value_.access_token)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.name("otp_id")
        nullableStringAdapter.toJson(writer, value_.otp_id)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expires_in)
        writer.endObject()
    }
}

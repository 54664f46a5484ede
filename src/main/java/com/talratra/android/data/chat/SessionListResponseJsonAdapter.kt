/*
 * Converts SessionListResponse to and from JSON with the keys sessions, groups, total, page and
 * pagesize. Reading matches each name to an index and parses its value through a list or int
 * adapter. It clears one bit of mask0 for each field present. If every field appeared, the
 * ordinary constructor is called; otherwise a cached reflective synthetic constructor fills the
 * missing fields from the class defaults. Writing emits all five keys in a fixed order.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionListResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SessionListResponse>() {
    /**
     * The index order here drives the when branches below; the JSON key pagesize differs from the
     * property name pageSize.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("sessions", "groups", "total", "page", "pagesize")

    private val listOfChatSessionAdapter: JsonAdapter<List<ChatSession>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ChatSession::class.java),
        emptySet(), "sessions")

    private val nullableListOfSessionGroupAdapter: JsonAdapter<List<SessionGroup>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SessionGroup::class.java),
        emptySet(), "groups")

    /**
     * This one Int adapter serves total, page and pageSize.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "total")

    @Volatile
    private var constructorRef: Constructor<SessionListResponse>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("SessionListResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): SessionListResponse {
        var sessions: List<ChatSession>? = null
        var groups: List<SessionGroup>? = null
        // These starting zeros are placeholders. When a field is absent, its mask bit stays set
        // and the constructor uses the class default instead, for example 1 for page.
        var total: Int? = 0
        var page: Int? = 0
        var pageSize: Int? = 0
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
                    sessions = listOfChatSessionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("sessions", "sessions", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    // Unlike the other fields, an explicit JSON null is accepted here and still
                    // clears bit 1, so a present null counts as supplied.
                    groups = nullableListOfSessionGroupAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total",
                        "total", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    page = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page", "page",
                        reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    pageSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageSize",
                        "pagesize", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
            }
        }
        reader.endObject()
        // -32 is -1 with bits 0 to 4 cleared, meaning all five fields were present.
        if (mask0 == -32) {
            return SessionListResponse(
                sessions = sessions as List<ChatSession>,
                groups = groups,
                total = total as Int,
                page = page as Int,
                pageSize = pageSize as Int
            )
        } else {
            // The parameter types must match the synthetic constructor exactly: the five
            // properties, then the int mask, then the marker type.
            val localConstructor: Constructor<SessionListResponse> = this.constructorRef ?:
                SessionListResponse::class.java.getDeclaredConstructor(List::class.java,
                    List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: a body with only sessions and total gives mask0 = -1 & ~1 & ~4 = -6, with
            // bits 1, 3 and 4 set. So groups, page and pageSize take null, 1 and 20, and the
            // trailing null fills the marker slot.
            return localConstructor.newInstance(
                sessions,
                groups,
                total,
                page,
                pageSize,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SessionListResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessions")
        listOfChatSessionAdapter.toJson(writer, value_.sessions)
        writer.name("groups")
        nullableListOfSessionGroupAdapter.toJson(writer, value_.groups)
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.name("page")
        intAdapter.toJson(writer, value_.page)
        writer.name("pagesize")
        intAdapter.toJson(writer, value_.pageSize)
        writer.endObject()
    }
}

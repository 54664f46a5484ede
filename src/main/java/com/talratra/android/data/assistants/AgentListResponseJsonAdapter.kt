/*
 * Converts AgentListResponse to and from a JSON object holding a list of Agent under "data" and
 * six integers. Reading matches each key against a fixed options table, hands values to a shared
 * list adapter or a shared int adapter, and records in a bitmask which keys appeared. Writing
 * always emits all seven keys. When any key is absent, a reflectively found constructor is used,
 * looked up once and then cached.
 */
package com.talratra.android.data.assistants

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AgentListResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AgentListResponse>() {
    /**
     * The key order here sets the index selectName returns, so the when branches in fromJson must
     * follow the same order.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of(
                    "data", "page", "pagesize", "pagecount", "next", "prev", "total")

    private val listOfAgentAdapter: JsonAdapter<List<Agent>> =
            moshi.adapter(
                    Types.newParameterizedType(List::class.java, Agent::class.java),
                    emptySet(),
                    "data")

    /**
     * One Int adapter serves all six integer fields in both directions.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "page")

    /**
     * Filled by the first read that lacks any key and reused after that; Volatile makes the stored
     * value visible across threads.
     */
    @Volatile private var constructorRef: Constructor<AgentListResponse>? = null

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AgentListResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): AgentListResponse {
        var data_: List<Agent>? = null
        var page: Int = 0
        var pagesize: Int = 0
        var pagecount: Int = 0
        var next: Int = 0
        var prev: Int = 0
        var total: Int = 0
        // Starts with all 32 bits set, and each key read clears its own bit: bit 0 for data up to
        // bit 6 for total, while bits 7 and above stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their values; a repeated key is read
            // again and its last value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null here throws rather than leaving data_ null.
                    data_ = listOfAgentAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("data_", "data", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    page = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("page", "page", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    pagesize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pagesize", "pagesize", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    pagecount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pagecount", "pagecount", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    next = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("next", "next", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    prev = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("prev", "prev", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // This matches only when all seven keys were read. For example, with only data and page
        // present the mask is 0xfffffffc, so the reflective path is taken.
        if (mask0 == 0xffffff80.toInt()) {
            return AgentListResponse(data_!!, page, pagesize, pagecount, next, prev, total)
        } else {
            // The lookup asks for the seven field types plus an int mask and the marker type; the
            // constructor it finds is cached in constructorRef.
            val localConstructor: Constructor<AgentListResponse> =
                    this.constructorRef
                            ?: AgentListResponse::class.java.getDeclaredConstructor(
                                            List::class.java,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType,
                                            Util.DEFAULT_CONSTRUCTOR_MARKER)
                                    .also { this.constructorRef = it }
            // The mask is passed after the field values so the constructor can tell which fields
            // the JSON lacked; absent ints arrive as 0 and absent data as null.
            return localConstructor.newInstance(
                    data_,
                    page,
                    pagesize,
                    pagecount,
                    next,
                    prev,
                    total,
                    mask0,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: AgentListResponse?): Unit {
        // A null value throws instead of writing JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        listOfAgentAdapter.toJson(writer, value_.data)
        writer.name("page")
        intAdapter.toJson(writer, value_.page)
        writer.name("pagesize")
        intAdapter.toJson(writer, value_.pagesize)
        writer.name("pagecount")
        intAdapter.toJson(writer, value_.pagecount)
        writer.name("next")
        intAdapter.toJson(writer, value_.next)
        writer.name("prev")
        intAdapter.toJson(writer, value_.prev)
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.endObject()
    }
}

package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * A Moshi [JsonAdapter.Factory] for values annotated with [FlexibleJson].
 *
 * Such values are read and written through a [FlexibleJsonValueAdapter]
 * that wraps the next available String adapter.
 */
class FlexibleJsonAdapter : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Only handle properties annotated with @FlexibleJson
        val hasFlexible = annotations.any { it is FlexibleJson }
        // Returning null lets Moshi fall through to the next factory for unannotated values.
        if (!hasFlexible) return null

        // Wrap the next String adapter in line
        val delegateAdapter = moshi.nextAdapter<String>(this, String::class.java, emptySet())

        return FlexibleJsonValueAdapter(delegateAdapter)
    }
}

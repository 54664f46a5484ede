/*
 * Runtime-retained Moshi qualifier; FlexibleJsonAdapter handles values carrying it.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonQualifier

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class FlexibleJson

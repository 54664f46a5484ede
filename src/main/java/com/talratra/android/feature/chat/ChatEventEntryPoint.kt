/*
 * Declares a Hilt accessor interface, installed in the application-wide singleton component, for
 * pulling dependencies without constructor injection.
 */
package com.talratra.android.feature.chat

import com.talratra.android.data.event.GlobalEventWebSocket
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** 用于从非 Hilt 注入环境获取 [GlobalEventWebSocket]。 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatEventEntryPoint {
    /**
     * Returns the binding the singleton component holds for this type; Hilt generates the
     * implementation.
     */
    fun globalEventWebSocket(): com.talratra.android.data.event.GlobalEventWebSocket
}

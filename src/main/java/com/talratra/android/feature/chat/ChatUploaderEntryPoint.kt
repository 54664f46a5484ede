/*
 * A Hilt entry point that lets code outside injection fetch the singleton component's
 * FileUploader.
 */
package com.talratra.android.feature.chat

import com.talratra.android.core.network.FileUploader
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatUploaderEntryPoint {
    fun fileUploader(): FileUploader
}

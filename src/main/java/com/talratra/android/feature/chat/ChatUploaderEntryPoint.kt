package com.talratra.android.feature.chat

import com.talratra.android.core.network.FileUploader

/**
 * Single accessor that hands out the FileUploader for chat uploads.
 */
interface ChatUploaderEntryPoint {
    fun fileUploader(): FileUploader
}

/*
 * Holds one piece of message content: a type tag plus optional text, image, file and audio fields,
 * all null by default.
 */
package com.talratra.android.data.chat

data class ContentPart(
    val type: String,
    val text: String? = null,
    val imageUrl: String? = null,
    val fileUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val inputAudioData: String? = null,
    val inputAudioFormat: String? = null,
)

/*
 * Marks an attachment as either an image or a generic file.
 */
package com.talratra.android.feature.chat.components

enum class AttachmentType { IMAGE, FILE }

/*
 * Defines three horizontal alignment values: left, center and right.
 */
package com.talratra.android.feature.chat.components

enum class TableAlignment { LEFT, CENTER, RIGHT }

/*
 * toMessage maps any null or unrecognised type string to UPDATE.
 */
package com.talratra.android.feature.inbox

enum class InboxMessageType { INPUT, COMPLETED, FAILED, UPDATE }

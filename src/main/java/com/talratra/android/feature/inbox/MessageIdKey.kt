/*
 * An item key function that ignores the position and returns the message id.
 */
package com.talratra.android.feature.inbox

private object MessageIdKey : (Int, InboxMessage) -> Any? {
    override fun invoke(index: Int, m: InboxMessage): Any? = m.id
}

/*
 * A two-string callback that ignores both arguments and does nothing.
 */
package com.talratra.android.feature.inbox

private object IgnoreStringPairs : (String, String) -> Unit {
    override fun invoke(first: String, second: String) {
    }
}

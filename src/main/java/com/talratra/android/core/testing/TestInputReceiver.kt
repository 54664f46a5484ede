/*
 * Receives a broadcast carrying "field" and "text" string extras, logs it, and forwards the pair
 * to TestHelper so collectors of TestHelper.inputs receive it.
 */
package com.talratra.android.core.testing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TestInputReceiver : BroadcastReceiver() {
    companion object { const val ACTION_TEST_INPUT = "com.talratra.android.TEST_INPUT" }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("YAO", "=== TestInputReceiver: received broadcast ===")
        // Both extras must be present; if either is null, handling ends without sending anything.
        val field = intent.getStringExtra("field") ?: return
        val text = intent.getStringExtra("text") ?: return
        Log.d("YAO", "=== TestInputReceiver: field=$field, text=$text ===")
        TestHelper.sendInput(field, text)
    }
}

package com.talratra.android.core.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.talratra.android.R

/** Shows the success toast with the "copied" message. */
fun showCopiedToast(context: Context) {
    val message = context.getString(R.string.toast_message_copied)
    showSuccessToast(context, message)
}

/** Shows a short toast with the custom success layout and the given message. */
fun showSuccessToast(context: Context, message: String) {
    val inflater = LayoutInflater.from(context)
    // With no parent to inflate into, the root element's layout_ attributes are ignored, so the
    // toast window decides the view's size.
    val view = inflater.inflate(R.layout.toast_copied, null)
    view.findViewById<TextView>(R.id.toast_text).text = message
    Toast(context).also { toast ->
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }
}

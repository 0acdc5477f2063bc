/*
 * A non-cancellable dialog built in code, with a spinner above a message; setMessage sets the text
 * and returns the dialog for chaining.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig

class LoadingDialog(context: Context, appConfig: AppConfig) : Dialog(context) {

    private val message = TextView(context)

    init {
        // Back and outside touches do not close it, so the caller must dismiss it.
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(message)
        })
    }

    fun setMessage(resId: Int) = apply { message.setText(resId) }
}

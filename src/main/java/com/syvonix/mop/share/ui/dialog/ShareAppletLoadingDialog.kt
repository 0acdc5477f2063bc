/*
 * A modal spinner dialog that cannot be cancelled, so callers must dismiss it themselves.
 */
package com.syvonix.mop.share.ui.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class ShareAppletLoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}

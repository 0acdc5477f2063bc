/*
 * FinCallback base that ignores progress reports, leaving only the result methods to implement.
 */
package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

abstract class FinSimpleCallback<T> : FinCallback<T> {

    override fun onProgress(statusCode: Int, statusMsg: String?) {}
}

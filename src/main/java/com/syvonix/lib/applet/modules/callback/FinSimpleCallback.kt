package com.syvonix.lib.applet.modules.callback

abstract class FinSimpleCallback<T> {

    abstract fun onSuccess(result: T)

    abstract fun onError(code: Int, message: String?)

    open fun onProgress(status: Int, info: String?) {}
}

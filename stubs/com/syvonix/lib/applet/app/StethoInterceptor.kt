// Stand-in for the Stetho OkHttp interceptor (network inspection in a desktop browser's dev tools),
// which is not on the class path: passes every request through unchanged.
package com.syvonix.lib.applet.app

import okhttp3.Interceptor
import okhttp3.Response

class StethoInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

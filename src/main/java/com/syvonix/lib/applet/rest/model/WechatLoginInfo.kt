/*
 * Holds an optional WeChat origin id used for login.
 */
package com.syvonix.lib.applet.rest.model

class WechatLoginInfo(val wechatOriginId: String? = null)

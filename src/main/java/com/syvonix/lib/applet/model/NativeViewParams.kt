/*
 * Parameter holders for native views. Show and task calls carry an id and an optional map; the
 * last three classes have no fields.
 */
package com.syvonix.lib.applet.model

class ShowNativeViewParams(val nativeViewId: String, val type: String?, val params: Map<String, Any?>?)

class InvokeNativeViewTaskParams(val nativeViewId: String, val eventName: String, val data: Map<String, Any?>?)

class CameraParams

class LivePlayerParams

class LivePusherParams

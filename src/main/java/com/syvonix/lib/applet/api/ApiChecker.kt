package com.syvonix.lib.applet.api

/**
 * Decides which native APIs an applet may call.
 */
class ApiChecker

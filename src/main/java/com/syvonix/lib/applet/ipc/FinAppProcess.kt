/*
 * Pairs a process id with the applet id running in it.
 */
package com.syvonix.lib.applet.ipc

data class FinAppProcess(val processId: Int, val appId: String)

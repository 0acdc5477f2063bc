/*
 * These are the calls the page uses for native inputs and textareas. Show, update and remove each
 * take a params JSON string and an optional callback handler. Other calls hide the keyboard,
 * follow the host lifecycle, and report the focused input's id and selection.
 */
package com.syvonix.lib.applet.page.components.input

interface TextEditorManager {
    fun currentInputId(): Long
    fun selectedTextRange(): Pair<Int, Int>?
    fun onResume()
    fun onPause()
    fun reset()
    fun onDestroy()
    fun updateInput(params: String?, callbackHandler: String?)
    fun removeNativeInput(params: String?, callbackHandler: String?)
    fun updateNativeInput(params: String?, callbackHandler: String?)
    fun showKeyboard(params: String?, callbackHandler: String?)
    fun hideKeyboard()
    fun showTextAreaKeyboard(params: String?, callbackHandler: String?)
    fun updateTextAreaInput(params: String?, callbackHandler: String?)
    fun removeNativeTextArea(params: String?, callbackHandler: String?)
    fun updateNativeTextArea(params: String?, callbackHandler: String?)
}

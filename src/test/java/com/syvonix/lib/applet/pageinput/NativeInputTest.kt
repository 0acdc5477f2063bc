/*
 * Drives an applet page's native text inputs through the page's JavaScript bridge, the same way
 * page script would. It checks both the native views that appear and the replies written back into
 * the page. Each test opens an offline applet in openApplet, then sends events through answer,
 * which reads each reply from the last script evaluated on the page web view.
 */
package com.syvonix.lib.applet.pageinput

import android.view.View
import android.widget.EditText
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.PageJSBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeInputTest {
    private lateinit var host: AppHost

    /**
     * Looked up again on every access, so it follows whichever page is current; the !! throws if
     * the applet has no page yet.
     */
    private val pageCore get() = host.currentPage()!!.pageCore
    private val page get() = web(pageCore.pageWebView)

    @Before
    fun openApplet() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        host = open(offlineApplet()).getAppHost()
    }

    /**
     * Calls the bridge with callback id 7 and idles so the reply gets written. It then parses the
     * JSON argument of the invokeCallbackHandler(7, ...) call. When the last script is not that
     * reply, the assert prints the script.
     */
    private fun answer(event: String, params: String): JSONObject {
        (page.getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
        idle()
        val js = page.lastEvaluatedJavascript.orEmpty()
        assertTrue(js, js.contains("FinChatJSBridge.invokeCallbackHandler(7,"))
        return JSONObject(js.substringAfter("invokeCallbackHandler(7,").substringBeforeLast(")"))
    }

    @Test
    fun shownInputSendsWhatIsTypedAndIsRemoved() {
        val shown = answer("showKeyboard", """{"value":"a","style":{"left":10,"top":20,"width":100,"height":30}}""")
        val inputId = shown.getLong("inputId")
        assertEquals(inputId, pageCore.currentInputId)
        val input = pageCore.findFocus() as EditText
        assertEquals("a", input.text.toString())
        // Typing reaches the page as an onKeyboardValueChange event: after "a" plus "b" the value
        // is "ab" and the cursor sits at 2.
        input.append("b")
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains(""""onKeyboardValueChange",{"value":"ab","cursor":2,"inputId":$inputId}"""))
        assertEquals("updateInput:ok", answer("updateInput", """{"inputId":$inputId,"value":"c"}""").getString("errMsg"))
        assertEquals("c", input.text.toString())
        assertEquals("removeNativeInput:ok", answer("removeNativeInput", """{"inputId":$inputId}""").getString("errMsg"))
        // Removal detaches the EditText, and later updates for the same id fail rather than
        // reviving it.
        assertNull(input.parent)
        assertEquals("updateInput:fail input not found", answer("updateInput", """{"inputId":$inputId,"value":"x"}""").getString("errMsg"))
    }

    @Test
    fun accessoryShowsAboveTheKeyboardOfItsInput() {
        val inputId = answer("showKeyboard", "{}").getLong("inputId")
        assertEquals("insertKeyboardAccessory:ok", answer("insertKeyboardAccessory", """{"inputId":$inputId,"viewId":"acc","position":{"height":40}}""").getString("errMsg"))
        // The accessory reference is kept so its container can still be checked after the input is
        // removed.
        val accessory = pageCore.getKeyboardAccessory(inputId)!!
        assertEquals(View.VISIBLE, accessory.visibility)
        assertEquals(View.VISIBLE, (accessory.parent as View).visibility)
        assertEquals("insertTextView:ok", answer("insertTextView", """{"viewId":"t","parentId":"acc","content":"Send"}""").getString("errMsg"))
        answer("removeNativeInput", """{"inputId":$inputId}""")
        // Removing the input hides the accessory's container instead of leaving it over the page.
        assertEquals(View.GONE, (accessory.parent as View).visibility)
    }
}

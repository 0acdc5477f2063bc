/*
 * Checks how AppletDebugChecker combines three inputs: the debug mode set on FinAppConfig, the
 * applet type, and the debug switch that AppletDebugStore keeps for each appId.
 */
package com.syvonix.lib.applet.debug

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppConfig.AppletDebugMode
import com.syvonix.lib.applet.client.FinAppInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppletDebugCheckerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new config with only the mode set, and an info for appId app1, so each result
     * depends only on the mode, the type and the stored switch for app1.
     */
    private fun enabled(mode: AppletDebugMode, appType: String): Boolean {
        val config = FinAppConfig().apply { setAppletDebugMode(mode) }
        val info = FinAppInfo().apply { appId = "app1"; this.appType = appType }
        return AppletDebugChecker.isAppletDebugEnabled(app, config, info)
    }

    @Test
    fun debugSwitchFollowsMode() {
        AppletDebugStore(app, "app1").setDebugEnabled(true)

        // With the switch on, an undefined mode follows the switch. Forbidden refuses any type,
        // and forbidden-release refuses only the release type.
        assertEquals(true, enabled(AppletDebugMode.appletDebugModeUndefined, "release"))
        assertEquals(false, enabled(AppletDebugMode.appletDebugModeForbidden, "trial"))
        assertEquals(false, enabled(AppletDebugMode.appletDebugModeForbiddenRelease, "release"))
        assertEquals(true, enabled(AppletDebugMode.appletDebugModeForbiddenRelease, "trial"))

        AppletDebugStore(app, "app1").setDebugEnabled(false)
        // With the switch off, undefined gives false, while enable gives true even for a release
        // applet. A store keyed by another appId was never set and reads false.
        assertEquals(false, enabled(AppletDebugMode.appletDebugModeUndefined, "trial"))
        assertEquals(true, enabled(AppletDebugMode.appletDebugModeEnable, "release"))
        assertEquals(false, AppletDebugStore(app, "other").isDebugEnabled())
    }
}

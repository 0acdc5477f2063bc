/*
 * Base for applet screens that adds nothing to BaseActivity.
 */
package com.syvonix.lib.applet.modules.base

open class AppletBaseActivity : BaseActivity()

/*
 * Two optional appearance settings, where null means the setting is not set.
 */
package com.syvonix.lib.applet.modules.applet_scope.config

class AppletScopeManagerConfig(var backImageRes: Int? = null, var isCenterTitle: Boolean? = null)

/*
 * Applet kinds with the strings used for them; parse maps a string back to its kind.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType(val value: String) {
    RELEASE("release"),
    TRIAL("trial"),
    REVIEW("review"),
    TEMPORARY("temporary"),
    DEVELOPMENT("development"),
    REMOTE_DEBUG("remoteDebug");

    companion object {
        /**
         * Matching is exact, so null, "Trial" or any unknown string becomes RELEASE.
         */
        @JvmStatic
        fun parse(value: String?): FinAppletType = values().firstOrNull { it.value == value } ?: RELEASE
    }
}

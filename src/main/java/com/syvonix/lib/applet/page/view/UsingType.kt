/*
 * The kinds of device use the capsule can mark: location or recording.
 */
package com.syvonix.lib.applet.page.view

enum class UsingType {
    LOCATION,
    RECORD
}

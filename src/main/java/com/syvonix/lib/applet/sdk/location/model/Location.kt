/*
 * One location fix: its type, position, altitude, speed and accuracy values.
 */
package com.syvonix.lib.applet.sdk.location.model

data class Location(
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Double,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)

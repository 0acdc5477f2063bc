/*
 * Coordinate systems and a latitude/longitude pair in degrees.
 */
package com.syvonix.lib.applet.sdk.location

enum class CoordType { WGS84, GCJ02, BD09 }

class Coordinate(val latitude: Double, val longitude: Double)

package com.jalderia.tornadowatch.data

/** A polygon point in degrees. */
data class LatLon(val lat: Double, val lon: Double)

/*
 * Holds one warning's text and rings, deriving display values from the raw strings.
 */
package com.jalderia.tornadowatch.data

/** An active Tornado Warning polygon plus lifecycle metadata. */
data class Warning(
    val area: String,
    val headline: String,
    val description: String,
    val detection: String,
    val issued: String,
    val expires: String,
    val rings: List<List<LatLon>>,
) {
    val isConfirmed: Boolean get() = detection.startsWith("CONFIRMED", ignoreCase = true)
    /**
     * Example: "Smith; Jones" gives "Smith"; a blank first segment falls back to "Unknown area".
     */
    val shortArea: String get() = area.split(";").firstOrNull()?.trim().orEmpty().ifEmpty { "Unknown area" }
}

/*
 * Calls AlertsClient.fetch against the feed that FeedRule serves. One test checks parsing,
 * geometry conversion and the confirmed-first order. The other checks that a missing file or a
 * stopped server gives a snapshot with an error that otherwise equals AlertSnapshot.EMPTY.
 */
package com.jalderia.tornadowatch.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertsClientTest {
    @get:Rule val feed = FeedRule()

    @Test
    fun parsesTheFeedWithConfirmedWarningsFirst() {
        feed.alerts.writeText(
            """{"warnings": [
              {"area": "Grady, OK; Caddo, OK", "detection": "RADAR INDICATED",
               "geometry": {"type": "Polygon", "coordinates": [[[-98, 35], [-97, 35.5], [-97, 34]]]}},
              {"area": "Cleveland, OK", "detection": "CONFIRMED", "geometry": {"type": "MultiPolygon",
               "coordinates": [[[[-97, 35], [-96, 35], [-96, 34]]], [[[-95, 35], [-94, 35]]]]}},
              {"area": "Logan, OK", "detection": "radar indicated"}],
             "watches": [{"area": "Central Oklahoma", "headline": "Watch 212", "upgraded": true}]}"""
        )
        val snapshot = AlertsClient.fetch()
        assertNull(snapshot.error)
        // Cleveland, the only confirmed warning, moves to the front, while the other warnings keep
        // their feed order.
        assertEquals(listOf("Cleveland, OK", "Grady, OK; Caddo, OK", "Logan, OK"), snapshot.warnings.map { it.area })
        // GeoJSON gives [lon, lat]; the two-point ring of the MultiPolygon is dropped.
        assertEquals(listOf(listOf(LatLon(35.0, -97.0), LatLon(35.0, -96.0), LatLon(34.0, -96.0))), snapshot.warnings[0].rings)
        // Each GeoJSON pair is swapped into LatLon, so [-97, 35.5] becomes LatLon(35.5, -97.0).
        assertEquals(listOf(LatLon(35.0, -98.0), LatLon(35.5, -97.0), LatLon(34.0, -97.0)), snapshot.warnings[1].rings.single())
        // A warning with no geometry gets an empty ring list rather than an error.
        assertEquals(emptyList<List<LatLon>>(), snapshot.warnings[2].rings)
        // The watch's two fields missing from the feed come out as blank strings.
        assertEquals(listOf(Watch("Central Oklahoma", "Watch 212", "", "", true)), snapshot.watches)
    }

    @Test
    fun unavailableFeedGivesAnErrorSnapshot() {
        // FeedRule starts each test with the file missing, so this request gets a 503.
        val unavailable = AlertsClient.fetch()
        assertNotNull(unavailable.error)
        assertEquals(AlertSnapshot.EMPTY, unavailable.copy(error = null))
        // With the stand-in stopped, the connection itself fails.
        feed.after()
        assertNotNull(AlertsClient.fetch().error)
    }
}

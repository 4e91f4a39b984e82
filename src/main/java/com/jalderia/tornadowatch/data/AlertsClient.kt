/*
 * Downloads a JSON alert feed over HTTP and turns it into an AlertSnapshot of warnings and
 * watches. fetch calls get for the body, then parse, which maps each array through parseWarning or
 * parseWatch and reads warning polygons through parseGeometry and ringAt. A non-200 response or
 * any exception becomes an empty snapshot with an error message instead of propagating. The object
 * holds no mutable state, but it blocks on network I/O, so it must not run on Android's main
 * thread.
 */
package com.jalderia.tornadowatch.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AlertsClient {
    private const val TAG = "AlertsClient"
    private const val ENDPOINT = "https://storm-feed.example/api/alerts"
    private const val UA = "TornadoWatchAndroid/1.0 (storm-feed.example)"

    fun fetch(): AlertSnapshot {
        return try {
            // get returns null for any non-200 status, which is reported here as "No response".
            val json = get(ENDPOINT) ?: return AlertSnapshot.EMPTY.copy(error = "No response")
            parse(json)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed", e)
            // Exception messages can be null, hence the fallback text.
            AlertSnapshot.EMPTY.copy(error = e.message ?: "Network error")
        }
    }

    private fun get(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Reading responseCode opens the connection and can throw IOException, which fetch
            // catches.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP $code")
                return null
            }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both the early null return and after the body is read.
            conn.disconnect()
        }
    }

    private fun parse(body: String): AlertSnapshot {
        val root = JSONObject(body)
        // A missing key gives a null array, which mapObjects turns into an empty list; entries
        // that are not objects are skipped.
        val warnings = root.optJSONArray("warnings").mapObjects { parseWarning(it) }
        val watches = root.optJSONArray("watches").mapObjects { parseWatch(it) }
        // Confirmed first; preserve incoming order within each bucket.
        val sortedWarnings = warnings.sortedByDescending { it.isConfirmed }
        // fetchedAt is stamped with the device clock on every successful parse.
        return AlertSnapshot(
            warnings = sortedWarnings,
            watches = watches,
            fetchedAt = System.currentTimeMillis(),
        )
    }

    /**
     * optString returns an empty string for missing keys, so no field here is null.
     */
    private fun parseWarning(o: JSONObject): Warning = Warning(
        area = o.optString("area"),
        headline = o.optString("headline"),
        description = o.optString("description"),
        detection = o.optString("detection"),
        issued = o.optString("issued"),
        expires = o.optString("expires"),
        rings = parseGeometry(o.optJSONObject("geometry")),
    )

    private fun parseWatch(o: JSONObject): Watch = Watch(
        area = o.optString("area"),
        headline = o.optString("headline"),
        issued = o.optString("issued"),
        expires = o.optString("expires"),
        upgraded = o.optBoolean("upgraded", false),
    )

    /** GeoJSON `coordinates` → list of rings. Handles Polygon and MultiPolygon. */
    private fun parseGeometry(geom: JSONObject?): List<List<LatLon>> {
        if (geom == null) return emptyList()
        val coords = geom.optJSONArray("coordinates") ?: return emptyList()
        // Only the outer ring (index 0) of each polygon is kept, so holes are dropped;
        // MultiPolygon yields one ring per polygon, and unknown types yield none.
        return when (geom.optString("type")) {
            "Polygon" -> listOfNotNull(ringAt(coords, 0))
            "MultiPolygon" -> (0 until coords.length()).mapNotNull {
                ringAt(coords.optJSONArray(it), 0)
            }
            else -> emptyList()
        }
    }

    private fun ringAt(polygon: JSONArray?, index: Int): List<LatLon>? {
        val ring = polygon?.optJSONArray(index) ?: return null
        val pts = (0 until ring.length()).mapNotNull { i ->
            val p = ring.optJSONArray(i) ?: return@mapNotNull null
            // GeoJSON positions are [lon, lat], so [-97.5, 35.4] becomes lat 35.4, lon -97.5; a
            // missing value reads as NaN.
            LatLon(lat = p.optDouble(1), lon = p.optDouble(0))
        }
        // A ring needs at least three points to enclose an area; shorter ones return null and are
        // dropped by the callers.
        return pts.takeIf { it.size >= 3 }
    }

    /**
     * T is bounded by Any because mapNotNull drops null results, here those from non-object
     * entries.
     */
    private fun <T : Any> JSONArray?.mapObjects(block: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { i ->
            optJSONObject(i)?.let(block)
        }
    }
}

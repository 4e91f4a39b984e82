/*
 * Holds one fetched set of warnings and watches, with fetch time and optional error.
 */
package com.jalderia.tornadowatch.data

data class AlertSnapshot(
    val warnings: List<Warning>,
    val watches: List<Watch>,
    val fetchedAt: Long,
    val error: String? = null
) {
    companion object {
        val EMPTY = AlertSnapshot(emptyList(), emptyList(), 0L)
    }
}

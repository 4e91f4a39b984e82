package com.jalderia.tornadowatch.data

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertsRepositoryTest {
    @get:Rule val feed = FeedRule()

    /**
     * Builds a feed of warnings that carry only an area.
     */
    private fun warnings(vararg areas: String) =
        """{"warnings": [${areas.joinToString { "{\"area\": \"$it\"}" }}]}"""

    @Test
    fun pollsWhileObservedAndKeepsTheLastGoodData() {
        feed.alerts.writeText(warnings("Repository A"))
        // The first observer starts polling with a fetch at once.
        AlertsRepository.addObserver()
        feed.await { it.warnings.map(Warning::area) == listOf("Repository A") }

        feed.alerts.delete()
        AlertsRepository.refresh()
        val failed = feed.await { it.error != null }
        // A failed fetch keeps the last warnings and only adds the error.
        assertEquals(listOf("Repository A"), failed.warnings.map(Warning::area))

        // Polling stops with the last observer (an extra remove leaves the count at zero), and the
        // next first observer starts it again with a fetch at once.
        AlertsRepository.removeObserver()
        AlertsRepository.removeObserver()
        feed.alerts.writeText(warnings("Repository B", "Repository C"))
        AlertsRepository.addObserver()
        feed.await { it.error == null && it.warnings.size == 2 }
        // The repository is shared by all tests, so observers must be balanced here.
        AlertsRepository.removeObserver()
    }
}

/*
 * Keeps the latest AlertSnapshot in a StateFlow and refreshes it from AlertsClient every 60
 * seconds while the observer count is positive. addObserver and removeObserver act as a reference
 * count: the first observer starts the poll loop and the last one cancels it. refresh runs a
 * single fetch outside the loop, and refreshing is true while a fetch is in progress.
 */
package com.jalderia.tornadowatch.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide polling store. Polling only runs
 * while something is observing (see [addObserver] / [removeObserver]).
 */
object AlertsRepository {
    private const val POLL_INTERVAL_MS = 60_000L

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private val observers = AtomicInteger(0)

    private val _state = MutableStateFlow(AlertSnapshot.EMPTY)
    val state: StateFlow<AlertSnapshot> = _state

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    @Synchronized
    fun addObserver() {
        // Only the 0 to 1 transition starts polling.
        if (observers.incrementAndGet() == 1) startPolling()
    }

    @Synchronized
    fun removeObserver() {
        if (observers.decrementAndGet() <= 0) {
            // Extra removals are clamped back to zero so the next add hits 1 again.
            observers.set(0)
            pollJob?.cancel()
            pollJob = null
        }
    }

    private fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                refreshNow()
                // The delay follows the fetch, so the first fetch runs at once; cancelling the job
                // interrupts the wait.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /** Manual refresh. */
    fun refresh() {
        scope.launch { refreshNow() }
    }

    private suspend fun refreshNow() {
        _refreshing.value = true
        try {
            val snap = withContext(Dispatchers.IO) { AlertsClient.fetch() }
            // Keep last-good data on an error rather than wiping it.
            _state.value = if (snap.error != null && _state.value.fetchedAt > 0) {
                _state.value.copy(error = snap.error)
            } else {
                snap
            }
        } finally {
            _refreshing.value = false
        }
    }
}

package com.jalderia.tornadowatch.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/** One host connection; its first screen is the warnings list. */
class TornadoSession : Session() {
    /**
     * Each new session gets a fresh WarningsScreen bound to that session's own car context.
     */
    override fun onCreateScreen(intent: Intent): Screen = WarningsScreen(carContext)
}

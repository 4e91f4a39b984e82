package com.jalderia.tornadowatch.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class TornadoCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; release builds accept the known
        // Android Auto / Automotive hosts listed by the car app library.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Any host may bind to a debuggable build; release builds accept only the listed
            // hosts.
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // The allowlist comes from the car app library's bundled resource array.
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    /**
     * Each host connection gets a new session.
     */
    override fun onCreateSession(): Session = TornadoSession()
}

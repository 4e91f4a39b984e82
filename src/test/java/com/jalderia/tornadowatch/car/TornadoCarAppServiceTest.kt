/*
 * Checks which hosts the car app service accepts in debuggable and release builds. It also checks
 * that a session started through the library's testing controllers puts WarningsScreen on top.
 */
package com.jalderia.tornadowatch.car

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.HandshakeInfo
import androidx.car.app.HostInfo
import androidx.car.app.ScreenManager
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TornadoCarAppServiceTest {
    /**
     * The first test relies on the test app being debuggable as built; the second clears that flag
     * before asking for a validator.
     */
    private val service = Robolectric.buildService(TornadoCarAppService::class.java).create().get()
    private val anyHost = HostInfo("com.example.anyhost", 1)

    @Test
    fun debuggableBuildAcceptsAnyHost() {
        assertTrue(service.createHostValidator().isValidHost(anyHost))
    }

    @Test
    fun releaseBuildAcceptsOnlyTheSampleAllowlist() {
        // Only FLAG_DEBUGGABLE is cleared, and other flags are kept; the validator is built
        // afterwards so it sees the release setting.
        service.applicationInfo.flags = service.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val validator = service.createHostValidator()
        assertFalse(validator.isValidHost(anyHost))
        assertTrue("com.google.android.projection.gearhead" in validator.allowedHosts)
    }

    @Test
    fun eachSessionStartsOnTheWarningsList() {
        val carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        // The handshake gives the host package and API level 7 before the session is created.
        carContext.updateHandshakeInfo(HandshakeInfo(anyHost.packageName, 7))
        val session = service.onCreateSession()
        // Moving the session to CREATED makes the library ask it for its first screen and push
        // that onto the ScreenManager.
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        val screen = carContext.getCarService(ScreenManager::class.java).top
        assertTrue(screen is WarningsScreen)
        // Resuming and then destroying the screen stops whatever it starts on resume before the
        // test ends.
        ScreenController(screen).moveToState(Lifecycle.State.RESUMED).moveToState(Lifecycle.State.DESTROYED)
        // Each call to onCreateSession gives a new session.
        assertNotSame(session, service.onCreateSession())
    }
}

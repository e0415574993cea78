package com.selvotec.android

import com.selvotec.android.Activity.General.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** A new device: the splash registers it with the server, reads the update flags and lands on the welcome screen. */
    @Test
    fun newDeviceLandsOnWelcomeScreen() {
        // launch() also connects to the stub server and grants the permissions the splash checks.
        val splash = TestApp.launch()
        // follow() shows whatever the splash starts first, so any other first screen fails here.
        assertEquals(HomeActivity::class.java, TestApp.follow(splash).javaClass)
    }
}

package com.selvotec.android

import android.view.View
import androidx.core.graphics.ColorUtils
import com.selvotec.android.Activity.General.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** A new device: the splash registers it with the server, reads the update flags and lands on the welcome screen,
     *  whose status bar icons stand out from the bar (dark icons on a light bar, light ones on a dark bar). */
    @Test
    fun newDeviceLandsOnWelcomeScreen() {
        val splash = TestApp.launch()
        val welcome = TestApp.follow(splash)
        assertEquals(HomeActivity::class.java, welcome.javaClass)
        val darkIcons = welcome.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0
        assertEquals(darkIcons, ColorUtils.calculateLuminance(welcome.window.statusBarColor) > 0.5)
    }
}

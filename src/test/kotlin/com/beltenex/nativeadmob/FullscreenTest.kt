/*
 * Checks the full-screen ad, which lives in its own activity that showFull starts from the intent
 * the plug-in fires. The tests cover its assets and call-to-action colour, the countdown that
 * holds back the close button, and the events for show, click, failure and close. They also cover
 * the choice of portrait or landscape activity, and the looper is idled in whole seconds to run
 * the countdown.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beltenex.nativeadmob.NativeAdSlots.Slot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FullscreenTest : PluginTest() {

    @Test
    fun theAdShowsWithItsAssetsThenTheCloseButtonAfterTheCountdown() {
        loadAd(Slot.FULLSCREEN)
        NativeManager.setCTAButtonColor("#FF0000")
        NativeManager.setDelayEnableCloseFullScreen(3)
        val full = showFull()
        val activity = full.get() as NativeFullActivity
        val close = activity.findViewById<View>(R.id.btnClose)

        // names()[0] is the LOAD_SUCCESS from loadAd, so DISPLAYED is the second event.
        assertEquals("DISPLAYED FULLSCREEN", names()[1])
        assertTrue(NativeManager.isShowingFullscreen())
        assertEquals("Stand-in ad", activity.findViewById<TextView>(R.id.ad_headline).text.toString())
        assertEquals("Ad unit $FULL", activity.findViewById<TextView>(R.id.ad_body).text.toString())
        val callToAction = activity.findViewById<TextView>(R.id.ad_call_to_action)
        assertEquals("Install", callToAction.text.toString())
        assertEquals(Color.RED, (callToAction.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.ad_app_icon).visibility)
        // The countdown starts at the delay set above, 3, and close stays hidden and unclickable
        // until it ends.
        assertEquals("3", activity.findViewById<TextView>(R.id.tvCountdown).text.toString())
        assertEquals(View.INVISIBLE, close.visibility)
        assertFalse(close.isClickable)

        // Back does not finish the activity during the countdown.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        idle(4)
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue(close.isClickable)

        close.performClick()
        assertTrue(activity.isFinishing)
        // Robolectric does not destroy a finished activity on its own; the HIDDEN event, the
        // cleared slot and the showing flag are checked after destroy and an idle.
        full.pause().stop().destroy()
        idle()
        assertEquals("HIDDEN_FULLSCREEN FULLSCREEN", names().last())
        assertNull(NativeAdSlots.get(Slot.FULLSCREEN))
        assertFalse(NativeManager.isShowingFullscreen())
    }

    @Test
    fun withoutAnAdBothOrientationsSendDisplayFailed() {
        // Without an ad the activity still opens, sends DISPLAYED then DISPLAY_FAILED with
        // not_ready, finishes at once and leaves close enabled.
        for (landscape in listOf(false, true)) {
            NativeManager.setCurrentFullscreenLandscape(landscape)
            val activity = showFull().get()
            assertTrue(activity.isFinishing)
            assertTrue(NativeManager.isButtonCloseFullScreenEnable())
            assertEquals("not_ready", events().last { it.getString("event") == "DISPLAY_FAILED" }.getString("reason"))
        }
        // Both orientations give the same pair, so the expected list is that pair twice.
        assertEquals(listOf("DISPLAYED FULLSCREEN", "DISPLAY_FAILED FULLSCREEN").let { it + it }, names())
    }

    @Test
    fun aDestroyedAdIsNoLongerReady() {
        loadAd(Slot.FULLSCREEN)
        NativeManager.destroyNativeAdFullscreen()
        assertFalse(NativeManager.isNativeAdFullReady())
    }

    @Test
    fun closeStaysUnclickableWhenDisabledDuringTheCountdownUntilAClick() {
        loadAd(Slot.FULLSCREEN)
        val activity = showFull().get() as NativeFullActivity
        // Disabled during the countdown: once it ends the button shows but stays disabled.
        NativeManager.enableButtonCloseFullscreen(false)
        idle(6)
        assertEquals(View.VISIBLE, activity.btnClose.visibility)
        assertFalse(NativeManager.isButtonCloseFullScreenEnable())

        // A click on the ad's overlay sends CLICKED and re-enables close, as with the banner.
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals("CLICKED FULLSCREEN", names().last())
        assertTrue(NativeManager.isButtonCloseFullScreenEnable())

        activity.hideAd()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theLandscapeFlagOpensTheLandscapeActivity() {
        // Set before the show, the landscape flag makes the intent name
        // NativeFullActivityLandscape.
        NativeManager.setCurrentFullscreenLandscape(true)
        loadAd(Slot.FULLSCREEN)
        val activity = showFull().get()

        assertTrue(activity is NativeFullActivityLandscape)
        assertEquals("Stand-in ad", activity.findViewById<TextView>(R.id.ad_headline).text.toString())
        idle(6)
        NativeManager.enableButtonCloseFullscreen(false)
        assertFalse(activity.findViewById<View>(R.id.btnClose).isClickable)
    }
}

/*
 * Checks the collapsible banner: where it sits in Unity's content view, what it shows, and how the
 * hide, close, click and paid events reach Unity. It also checks how the close button's enabled
 * state is kept. Each test loads through loadAd, shows with a bottom spacing, idles, then inspects
 * the banner.
 */
package com.beltenex.nativeadmob

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.beltenex.nativeadmob.NativeAdSlots.Slot
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CollapseTest : PluginTest() {

    /**
     * The banner is taken to be the content view's last child, so it must be added after Unity's
     * own views; the cast throws if that child is not a FrameLayout.
     */
    private fun banner(): FrameLayout {
        val content = unity.findViewById<ViewGroup>(android.R.id.content)
        return content.getChildAt(content.childCount - 1) as FrameLayout
    }

    @Test
    fun theBannerIsAddedAtTheBottomAboveTheSpacing() {
        loadAd(Slot.COLLAPSIBLE)
        NativeManager.showNativeCollapse(unity, 16)
        idle()

        val params = banner().layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(16, params.bottomMargin)
        assertEquals("Stand-in ad", banner().findViewById<TextView>(R.id.ad_headline).text.toString())
        assertTrue(NativeManager.isShowingCollapsable())

        // Showing again on the same activity updates the spacing, and a negative one is clamped to
        // 0.
        NativeManager.showNativeCollapse(unity, -8)
        idle()
        assertEquals(0, (banner().layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun afterUnitysActivityIsRecreatedTheBannerShowsInTheNewOne() {
        val host = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        unity = host.get()
        loadAd(Slot.COLLAPSIBLE)
        NativeManager.showNativeCollapse(unity, 0)
        idle()
        // recreate yields a new activity; the second show must put the banner into its content
        // view rather than the old one's.
        unity = host.recreate().get()
        NativeManager.showNativeCollapse(unity, 0)
        idle()
        // With the safe call a missing headline reads as "null" and fails the comparison instead
        // of throwing.
        assertEquals("Stand-in ad", banner().findViewById<TextView>(R.id.ad_headline)?.text.toString())
    }

    @Test
    fun withoutAnAdTheBannerSendsDisplayFailed() {
        NativeManager.showNativeCollapseSub(unity, 0)
        idle()
        assertEquals("DISPLAY_FAILED COLLAPSIBLE_SUB", names().single())
        assertEquals("not_ready", events().single().getString("reason"))
        assertFalse(NativeManager.isShowingCollapsableSub())
    }

    @Test
    fun hidingOrClosingRemovesTheBannerAndClearsTheSlot() {
        loadAd(Slot.COLLAPSIBLE)
        NativeManager.showNativeCollapse(unity, 0)
        idle()
        NativeManager.hideNativeCollapse(true)
        idle()
        // The banner container stays in the content view but is emptied, and the slot must load
        // again before another show.
        assertEquals(0, banner().childCount)
        assertNull(NativeAdSlots.get(Slot.COLLAPSIBLE))
        assertFalse(NativeManager.isShowingCollapsable())
        assertEquals("HIDDEN_COLLAPSE COLLAPSIBLE", names().last())

        loadAd(Slot.COLLAPSIBLE_SUB)
        NativeManager.showNativeCollapseSub(unity, 0)
        idle()
        // The banner's close button acts like a hide and takes effect at once, with no idle before
        // the checks.
        banner().findViewById<View>(R.id.btnClose).performClick()
        assertEquals(0, banner().childCount)
        assertEquals("HIDDEN_COLLAPSE COLLAPSIBLE_SUB", names().last())
    }

    @Test
    fun aCloseStateSetBeforeTheShowReachesTheNewButton() {
        // Set while no banner exists; the show hands the stored state to the new close button, and
        // a later change reaches the live button at once.
        NativeManager.enableButtonCloseCollapse(false)
        loadAd(Slot.COLLAPSIBLE)
        NativeManager.showNativeCollapse(unity, 0)
        idle()
        val close = banner().findViewById<View>(R.id.btnClose)
        assertFalse(close.isClickable)

        NativeManager.enableButtonCloseCollapse(true)
        assertTrue(close.isClickable)
    }

    @Test
    fun aClickOnTheAdSendsClickedAndEnablesItsClose() {
        loadAd(Slot.COLLAPSIBLE_SUB)
        NativeManager.showNativeCollapseSub(unity, 0)
        idle()
        NativeManager.enableButtonCloseCollapseSub(false)
        banner().findViewById<View>(R.id.btnOverlay).performClick()

        assertEquals("CLICKED COLLAPSIBLE_SUB", names().last())
        assertTrue(banner().findViewById<View>(R.id.btnClose).isClickable)
    }

    @Test
    fun theImpressionIsPaidWithItsValue() {
        // The stub ad pays 2500 micros in USD with precision 1 on its first impression, which the
        // show triggers by registering the ad; the event carries micros and value, 2500 /
        // 1,000,000 = 0.0025.
        loadAd(Slot.COLLAPSIBLE)
        NativeManager.showNativeCollapse(unity, 0)
        idle()

        val paid = events().last()
        assertEquals("PAID COLLAPSIBLE", names().last())
        assertEquals(2500L, paid.getLong("value_micros"))
        assertEquals(0.0025, paid.getDouble("value"), 1e-9)
        assertEquals("USD", paid.getString("currency"))
        assertEquals(1, paid.getInt("precision"))
        assertEquals("AdMob", paid.getString("adsource"))
        assertEquals("native", paid.getString("ad_format"))
    }
}

/*
 * Base of the plug-in tests: runs each under Robolectric with a fresh Unity activity, and offers
 * helpers to idle the main looper, read Unity's messages as JSON, load a slot and show the
 * full-screen ad.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Unity's side of every test: its activity, the messages it receives, the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
    lateinit var unity: Activity

    @Before
    fun openUnity() {
        // The plug-in's objects outlive a test, so what the tests change is put back.
        UnityPlayer.messages.clear()
        NativeAdSlots.clear()
        NativeUnityBridge.isTestInAndroid = false
        NativeManager.currentFullscreenLandscapeValue = false
        NativeManager.currentEnableButtonCloseFullScreen = true
        // The map is private, so reflection is the only way to empty it; get(null) reads it as the
        // object's static field.
        NativeManager.javaClass.getDeclaredField("collapseWrappers")
            .apply { isAccessible = true }.get(null).let { (it as MutableMap<*, *>).clear() }
        unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    }

    /**
     * 0 runs only what is due now; a positive count also advances the clock, firing delayed posts
     * such as the close countdown.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each message is "gameObject.method payload" and the text after the first space is parsed, so
     * a non-JSON payload such as OnOther's would throw.
     */
    fun events(): List<JSONObject> = UnityPlayer.messages.map { JSONObject(it.substringAfter(' ')) }

    fun names(): List<String> = events().map { it.getString("event") + " " + it.getString("slot") }

    /** Sets the keys and loads the given slot's ad. */
    fun loadAd(slot: NativeAdSlots.Slot) {
        NativeManager.setKey(FULL, COLLAPSIBLE, FULL_SUB, COLLAPSIBLE_SUB)
        when (slot) {
            NativeAdSlots.Slot.FULLSCREEN -> NativeManager.loadFullscreen(unity)
            NativeAdSlots.Slot.FULLSCREEN_SUB -> NativeManager.loadFullscreenSub(unity)
            NativeAdSlots.Slot.COLLAPSIBLE -> NativeManager.loadCollapsible(unity)
            NativeAdSlots.Slot.COLLAPSIBLE_SUB -> NativeManager.loadCollapsibleSub(unity)
        }
        idle()
    }

    /** Asks for the full-screen ad and does Android's part: starts the activity it asked for. */
    fun showFull(): ActivityController<out Activity> {
        NativeManager.showNativeFull(unity)
        // nextStartedActivity is null if showNativeFull started nothing, and then reading its
        // component throws.
        val intent = shadowOf(unity).nextStartedActivity
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    companion object {
        /**
         * All four match the stub loader's ca-app-pub pattern, so loads with them succeed.
         */
        const val FULL = "ca-app-pub-1/1"
        const val COLLAPSIBLE = "ca-app-pub-1/2"
        const val FULL_SUB = "ca-app-pub-1/3"
        const val COLLAPSIBLE_SUB = "ca-app-pub-1/4"
    }
}

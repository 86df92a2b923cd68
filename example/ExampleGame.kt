/*
 * Plays one scripted session as a JUnit test that main starts. It initialises ads, sets the ids,
 * loads every slot and prints whether each is ready. It then shows and hides the banner, shows the
 * full-screen ad, waits out its close countdown and closes it. Each answer goes through ask, so
 * the output reads as the states a game would see. Loads, initialisation and countdowns finish
 * through posts on the main looper, so each step idles it before asking.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.os.Looper
import android.view.View
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does what a Unity game's C# does with the plug-in, under Robolectric, on the stand-ins in stubs/.
 * Arguments: full-screen id, collapsible id, and optionally full-screen sub id, collapsible sub id.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    private val looper = shadowOf(Looper.getMainLooper())

    private fun ask(name: String, answer: Boolean) = println("$name() = $answer")

    @Test
    fun play() {
        // Two or four ids, joined with spaces by main; run without that property, getProperty
        // gives null and the split throws.
        val ids = System.getProperty("example.ids").split(" ")
        val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        NativeManager.initMobileAds(unity)
        // Polls until Unity has its first message, the INITIALIZED event per AdLoadTest; idling
        // delivers what the initialiser posted.
        while (UnityPlayer.messages.isEmpty()) {
            Thread.sleep(10)
            looper.idle()
        }

        // With two ids the sub slots stay blank, so their loads are skipped below.
        if (ids.size == 4) NativeManager.setKey(ids[0], ids[1], ids[2], ids[3]) else NativeManager.setKey(ids[0], ids[1])
        NativeManager.loadFullscreen(unity)
        NativeManager.loadCollapsible(unity)
        if (ids.size == 4) {
            NativeManager.loadFullscreenSub(unity)
            NativeManager.loadCollapsibleSub(unity)
        }
        looper.idle()
        ask("isNativeAdFullReady", NativeManager.isNativeAdFullReady())
        ask("isNativeAdFullSubReady", NativeManager.isNativeAdFullSubReady())
        ask("isNativeAdCollapseReady", NativeManager.isNativeAdCollapseReady())
        ask("isNativeAdCollapseSubReady", NativeManager.isNativeAdCollapseSubReady())

        NativeManager.showNativeCollapse(unity, 24)
        looper.idle()
        ask("isShowingCollapsable", NativeManager.isShowingCollapsable())
        // Per CollapseTest this empties the banner, drops the slot's ad and sends HIDDEN_COLLAPSE,
        // so the next check prints false.
        NativeManager.hideNativeCollapse(true)
        looper.idle()
        ask("isShowingCollapsable", NativeManager.isShowingCollapsable())

        NativeManager.setCTAButtonColor("#1565C0")
        NativeManager.showNativeFull(unity)
        // Android's part: start the activity that showNativeFull asked for.
        val intent = shadowOf(unity).nextStartedActivity
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val full = Robolectric.buildActivity(activityClass, intent).setup()
        ask("isShowingFullscreen", NativeManager.isShowingFullscreen())
        // One second past the close delay lets the countdown run out; a delay of 3 idles 4
        // seconds.
        looper.idleFor(Duration.ofSeconds(NativeManager.delayEnableCloseFullScreenValue + 1L))
        // Without an ad the activity has already finished and has no close button to ask about.
        if (!full.get().isFinishing) {
            ask("isButtonCloseFullScreenEnable", NativeManager.isButtonCloseFullScreenEnable())
            full.get().findViewById<View>(R.id.btnClose).performClick()
        }
        // Robolectric does not destroy a finished activity by itself, so the controller runs
        // pause, stop and destroy before the last check.
        full.pause().stop().destroy()
        looper.idle()
        ask("isShowingFullscreen", NativeManager.isShowingFullscreen())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 2 && args.size != 4) {
                System.err.println("usage: full-screen-id collapsible-id [full-screen-sub-id collapsible-sub-id]")
                exitProcess(2)
            }
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // Read back in play, since JUnit calls the test with no arguments.
            System.setProperty("example.ids", args.joinToString(" "))
            val result = JUnitCore.runClasses(ExampleGame::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

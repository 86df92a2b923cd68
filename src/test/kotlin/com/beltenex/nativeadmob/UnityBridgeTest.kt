/*
 * Checks the bridge's Unity-facing helpers: how events become messages, how the surface Unity
 * draws to is found, and how a render view is raised above its siblings. It uses the stub
 * UnityPlayer's message list and views built in the test.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class UnityBridgeTest : PluginTest() {

    @Test
    fun messagesReachUnityExceptInTestMode() {
        // The null ad unit becomes an empty ad_unit_id and the null extra stays as JSON null; both
        // messages go to AdMobAdListener.
        NativeUnityBridge.sendAdsMessage(NativeUnityBridge.buildPayload("CLICKED", "FULLSCREEN", null, mapOf("extra" to null)))
        NativeUnityBridge.sendUnityMessage("OnOther", "hello")
        // In test mode neither method reaches Unity, so only the first two messages are recorded.
        NativeUnityBridge.isTestInAndroid = true
        NativeUnityBridge.sendAdsMessage("{}")
        NativeUnityBridge.sendUnityMessage("OnOther", "hello")

        assertEquals(
            listOf(
                """AdMobAdListener.OnAdsEventReceived {"event":"CLICKED","slot":"FULLSCREEN","ad_unit_id":"","extra":null}""",
                "AdMobAdListener.OnOther hello"
            ),
            UnityPlayer.messages
        )
    }

    @Test
    fun unitySurfaceIsFoundThroughTheUnityPlayerElseInTheWindow() {
        // A decoy SurfaceView placed first in the window must not be picked while the
        // UnityPlayer's own surface exists.
        val decoy = SurfaceView(unity)
        (unity.window.decorView as ViewGroup).addView(decoy, 0)
        val unitySurface = NativeUnityBridge.getUnitySurfaceView(unity)
        assertNotNull(unitySurface)
        assertNotSame(decoy, unitySurface)
        assertTrue(NativeUnityBridge.setUnitySurfaceToBottom(unity))

        // A plain Activity has no UnityPlayer, so moving the surface to the bottom reports false,
        // yet a SurfaceView set as its content is still found.
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(NativeUnityBridge.setUnitySurfaceToBottom(plain))
        val surface = SurfaceView(plain)
        plain.setContentView(surface)
        assertSame(surface, NativeUnityBridge.getUnitySurfaceView(plain))
        assertTrue(NativeUnityBridge.getUnitySurfaceDebug(plain).contains("\"found\":true"))
    }

    @Test
    fun theRenderViewIsBroughtToTheFrontThroughItsParents() {
        // texture is first in inner and inner first in outer, so raising it must move each to the
        // end of its parent and set translationZ to 1,000,000.
        val texture = TextureView(unity)
        val inner = FrameLayout(unity).apply { addView(texture); addView(View(unity)) }
        val outer = FrameLayout(unity).apply { addView(inner); addView(View(unity)) }

        val renderView = NativeUnityBridge.findVideoRenderView(outer)
        assertSame(texture, renderView)
        NativeUnityBridge.setRenderViewToTop(renderView)
        assertSame(texture, inner.getChildAt(1))
        assertSame(inner, outer.getChildAt(1))
        assertEquals(1_000_000f, texture.translationZ, 0f)
    }
}

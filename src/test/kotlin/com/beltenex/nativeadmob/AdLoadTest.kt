/*
 * Checks initialisation and the loading of the four slots against the stub loader, which answers
 * on the main looper. Each test calls NativeManager and idles so the posted result arrives. It
 * then reads slot state and the events Unity received through PluginTest's helpers.
 */
package com.beltenex.nativeadmob

import com.beltenex.nativeadmob.NativeAdSlots.Slot
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdLoadTest : PluginTest() {

    @Test
    fun initMobileAdsMutesTheAppAndSendsInitialized() {
        NativeManager.initMobileAds(unity)
        // Stops once the app is muted and an event has arrived, or after five seconds; the asserts
        // then show which did not happen.
        val deadline = System.currentTimeMillis() + 5000
        while ((!MobileAds.isAppMuted() || events().isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertTrue(MobileAds.isAppMuted())
        // The slot is an empty string for this event, hence the trailing space that names adds.
        assertEquals(listOf("INITIALIZED "), names())
    }

    @Test
    fun setKeyConfiguresTheSlotsAndTheTwoKeyFormLeavesTheSubSlotsBlank() {
        NativeManager.setKey(FULL, COLLAPSIBLE, FULL_SUB, COLLAPSIBLE_SUB)
        assertEquals(
            listOf(FULL, COLLAPSIBLE, FULL_SUB, COLLAPSIBLE_SUB),
            listOf(Slot.FULLSCREEN, Slot.COLLAPSIBLE, Slot.FULLSCREEN_SUB, Slot.COLLAPSIBLE_SUB).map(NativeAdSlots::getAdId)
        )

        // The two-key form after the four-key form blanks the sub keys instead of keeping them, so
        // the sub loads send no event.
        NativeManager.setKey(FULL, COLLAPSIBLE)
        NativeManager.loadFullscreenSub(unity)
        NativeManager.loadCollapsibleSub(unity)
        idle()
        assertEquals("", NativeManager.keyNativeCollapsableSub)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun everySlotLoadsOnceAndAgainOnlyAfterItIsCleared() {
        NativeManager.setKey(FULL, COLLAPSIBLE, FULL_SUB, COLLAPSIBLE_SUB)
        val loads = mapOf<Slot, (android.content.Context) -> Unit>(
            Slot.FULLSCREEN to NativeManager::loadFullscreen,
            Slot.FULLSCREEN_SUB to NativeManager::loadFullscreenSub,
            Slot.COLLAPSIBLE to NativeManager::loadCollapsible,
            Slot.COLLAPSIBLE_SUB to NativeManager::loadCollapsibleSub
        )
        // Only the first load and the one after clear reach the loader; the repeats while in
        // flight and while holding an ad are skipped, giving two LOAD_SUCCESS per slot.
        for ((slot, load) in loads) {
            load(unity)
            load(unity) // in flight: skipped
            assertTrue(NativeAdSlots.isSlotLoading(slot))
            idle()
            load(unity) // held: skipped
            idle()
            assertTrue(NativeAdSlots.isSlotReadyToShown(slot))
            assertFalse(NativeAdSlots.isSlotLoading(slot))
            NativeAdSlots.clear(slot)
            load(unity)
            idle()
        }
        // mapOf keeps insertion order, so the expected names follow the order the map was built
        // in.
        assertEquals(loads.keys.flatMap { listOf("LOAD_SUCCESS ${it.name}", "LOAD_SUCCESS ${it.name}") }, names())
        assertEquals(listOf(true, true, true, true, false, false), listOf(
            NativeManager.isNativeAdFullReady(), NativeManager.isNativeAdFullSubReady(),
            NativeManager.isNativeAdCollapseReady(), NativeManager.isNativeAdCollapseSubReady(),
            NativeManager.isNativeCollapsableLoading, NativeManager.isNativeCollapsableSubLoading
        ))
    }

    @Test
    fun aFailedLoadSendsItsCodeAndMessageAndLetsTheSlotLoadAgain() {
        // not-an-id fails the stub's ca-app-pub pattern, so the load fails with code 1 and a
        // message naming the id.
        NativeManager.setKey(FULL, "not-an-id")
        NativeManager.loadCollapsible(unity)
        assertTrue(NativeManager.isNativeCollapsableLoading)
        idle()

        val failed = events().single()
        assertEquals("LOAD_FAILED COLLAPSIBLE", names().single())
        assertEquals(1, failed.getInt("code"))
        assertTrue(failed.getString("message").contains("not-an-id"))
        assertFalse(NativeManager.isNativeCollapsableLoading)
        assertFalse(NativeManager.isNativeAdCollapseReady())

        // A failed slot holds no ad, so this load goes out again and adds a second event.
        NativeManager.loadCollapsible(unity)
        idle()
        assertEquals(2, names().size)
    }
}

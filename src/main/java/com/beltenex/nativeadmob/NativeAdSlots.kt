/*
 * Keeps one native ad per slot, each with its own unit id, loaded ad and loading, success and
 * showing flags. Callers set unit ids through configure, start loads with the load functions, then
 * read ads with get and isSlotReadyToShown. clear destroys a slot's ad and resets its flags so it
 * can load again. Load failures, successes, clicks and paid events go out as NativeUnityBridge
 * messages carrying the event name, slot name and unit id. The two collapsible slots also mirror
 * their loading state into NativeManager flags.
 */
package com.beltenex.nativeadmob

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.EnumMap

object NativeAdSlots {
    
    /**
     * Each slot has its own state and unit id, so the _SUB slots load independently of their main
     * counterparts.
     */
    enum class Slot {
        COLLAPSIBLE, COLLAPSIBLE_SUB, FULLSCREEN, FULLSCREEN_SUB
    }

    private data class SlotState(
        @Volatile var unitId: String = "",
        @Volatile var ad: NativeAd? = null,
        @Volatile var loader: AdLoader? = null,
        @Volatile var isLastLoadSuccess: Boolean = false,
        @Volatile var isLoading: Boolean = false,
        @Volatile var isShowing: Boolean = false
    )

    /**
     * Every enum value gets a SlotState here, so the slotStates[slot] lookups below find an entry
     * for each slot.
     */
    private val slotStates = EnumMap<Slot, SlotState>(Slot::class.java).apply {
        Slot.values().forEach { this[it] = SlotState() }
    }

    fun configure(collapsible: String, fullscreen: String) {
        // Passing blank sub ids makes loadInternal skip both _SUB slots until they are configured
        // again.
        configure(collapsible, fullscreen, "", "")
    }

    fun configure(collapsible: String, fullscreen: String, collapsibleSub: String, fullscreenSub: String) {
        val map = mapOf(
            Slot.COLLAPSIBLE to collapsible,
            Slot.FULLSCREEN to fullscreen,
            Slot.COLLAPSIBLE_SUB to collapsibleSub,
            Slot.FULLSCREEN_SUB to fullscreenSub
        )
        configure(map)
    }

    fun configure(ids: Map<Slot, String>) {
        // Only slots present in the map change; the others keep their previous unit id.
        ids.forEach { (slot, id) ->
            slotStates[slot]?.unitId = id
        }
    }

    fun getAdId(slot: Slot): String = slotStates[slot]?.unitId ?: ""

    fun isSlotReadyToShown(slot: Slot): Boolean {
        val state = slotStates[slot] ?: return false
        // Ready means an ad is stored and the most recent load for this slot succeeded.
        return state.ad != null && state.isLastLoadSuccess
    }

    fun isSlotLoading(slot: Slot): Boolean = slotStates[slot]?.isLoading ?: false
    
    fun isSlotShowing(slot: Slot): Boolean = slotStates[slot]?.isShowing ?: false

    /**
     * Only records the flag; clear also resets it to false.
     */
    fun setSlotShowing(slot: Slot, isShowing: Boolean) {
        slotStates[slot]?.isShowing = isShowing
    }

    fun loadCollapsible(context: Context) {
        loadInternal(context, Slot.COLLAPSIBLE)
    }

    fun loadCollapsibleSub(context: Context) {
        loadInternal(context, Slot.COLLAPSIBLE_SUB)
    }

    fun loadFullscreen(context: Context) {
        loadInternal(context, Slot.FULLSCREEN)
    }

    fun loadFullscreenSub(context: Context) {
        loadInternal(context, Slot.FULLSCREEN_SUB)
    }

    private fun loadInternal(context: Context, slot: Slot) {
        val state = slotStates[slot] ?: return
        val id = state.unitId
        // Returns early when no unit id is set, a load is in flight, or an ad already loaded
        // successfully, so a loaded slot reloads only after clear resets its flags.
        if (id.isBlank() || state.isLoading || state.isLastLoadSuccess) return

        state.isLastLoadSuccess = false
        state.isLoading = true
        
        // The collapsible slots copy their loading state into NativeManager here and again on
        // success, failure and clear.
        if (slot == Slot.COLLAPSIBLE) NativeManager.isNativeCollapsableLoading = true
        if (slot == Slot.COLLAPSIBLE_SUB) NativeManager.isNativeCollapsableSubLoading = true

        // The loader receives the application context instead of the caller's context.
        val appContext = context.applicationContext
        
        val listener = object : AdListener() {
            // Success is handled in the forNativeAd callback below, so this and onAdImpression do
            // nothing.
            override fun onAdLoaded() {}
            override fun onAdClicked() {
                NativeUnityBridge.sendAdsMessage(NativeUnityBridge.buildPayload(EventAds.CLICKED.name, slot.name, id))
                when(slot) {
                    // A click enables a close button: one per slot for collapsible ads, a single
                    // shared one for both fullscreen slots.
                    Slot.COLLAPSIBLE, Slot.COLLAPSIBLE_SUB -> NativeManager.enableButtonCloseCollapseBySlot(slot, true)
                    Slot.FULLSCREEN, Slot.FULLSCREEN_SUB -> NativeManager.enableButtonCloseFullscreen(true)
                }
            }
            override fun onAdImpression() {}
            override fun onAdFailedToLoad(error: LoadAdError) {
                // Clearing the loading flags on failure lets the next loadInternal call try again.
                state.isLoading = false
                state.isLastLoadSuccess = false
                if (slot == Slot.COLLAPSIBLE) NativeManager.isNativeCollapsableLoading = false
                if (slot == Slot.COLLAPSIBLE_SUB) NativeManager.isNativeCollapsableSubLoading = false
                
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload(
                        EventAds.LOAD_FAILED.name, slot.name, id,
                        mapOf("code" to error.code, "message" to error.message)
                    )
                )
            }
        }

        // Collapsible banners keep AdChoices at the bottom; fullscreen depends on orientation
        val adPlacement = when(slot) {
            Slot.COLLAPSIBLE, Slot.COLLAPSIBLE_SUB -> NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
            Slot.FULLSCREEN, Slot.FULLSCREEN_SUB -> if (NativeManager.currentFullscreenLandscapeValue) NativeAdOptions.ADCHOICES_TOP_LEFT else NativeAdOptions.ADCHOICES_TOP_RIGHT
        }

        val loader = AdLoader.Builder(appContext, id)
            .forNativeAd { nativeAd ->
                nativeAd.setOnPaidEventListener { adValue ->
                    val micros = adValue.valueMicros
                    // value converts micros to currency units, for example 2500000 micros becomes
                    // 2.5.
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            EventAds.PAID.name, slot.name, id,
                            mapOf(
                                "value_micros" to micros,
                                "value" to (micros / 1_000_000.0),
                                "currency" to adValue.currencyCode,
                                "precision" to adValue.precisionType,
                                "adsource" to "AdMob",
                                "ad_format" to "native"
                            )
                        )
                    )
                }
                // Any ad already held by the slot is destroyed before the new one replaces it.
                state.ad?.destroy()
                state.ad = nativeAd
                state.isLoading = false
                state.isLastLoadSuccess = true
                if (slot == Slot.COLLAPSIBLE) NativeManager.isNativeCollapsableLoading = false
                if (slot == Slot.COLLAPSIBLE_SUB) NativeManager.isNativeCollapsableSubLoading = false

                NativeUnityBridge.sendAdsMessage(NativeUnityBridge.buildPayload(EventAds.LOAD_SUCCESS.name, slot.name, id))
            }
            .withAdListener(listener)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(adPlacement)
                    .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build())
                    .build()
            )
            .build()

        // The loader reference stays in the slot until clear drops it.
        state.loader = loader
        loader.loadAd(AdRequest.Builder().build())
    }

    fun get(slot: Slot): NativeAd? = slotStates[slot]?.ad

    fun clear(slot: Slot) {
        val state = slotStates[slot] ?: return
        // Destroying the ad and resetting every flag lets loadInternal run again for this slot.
        state.ad?.destroy()
        state.ad = null
        state.loader = null
        state.isLastLoadSuccess = false
        state.isLoading = false
        state.isShowing = false
        
        if (slot == Slot.COLLAPSIBLE) NativeManager.isNativeCollapsableLoading = false
        if (slot == Slot.COLLAPSIBLE_SUB) NativeManager.isNativeCollapsableSubLoading = false
    }

    fun clear() {
        // Clears all four slots in enum order.
        Slot.values().forEach { clear(it) }
    }
}

/*
 * Manages native AdMob ads for a Unity host. The singleton holds the ad unit keys and display
 * settings, passes load and readiness calls through to NativeAdSlots, and shows an ad in one of
 * two ways: as an overlay pinned to the bottom of the activity's content root, or by starting a
 * fullscreen activity. Collapsible display goes through one CollapseWrapper per slot, which
 * inflates a layout, binds the ad with populateUnifiedNativeAdView and keeps the overlay above the
 * system bars. Show and hide calls are posted to the main thread, and results go back as
 * NativeUnityBridge payloads. Keys reach NativeAdSlots only through setKey.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.util.EnumMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NativeManager {

    /**
     * Each call creates a new CoroutineScope on Dispatchers.Main and launches into it, so the
     * action runs later on the main thread even when the caller is already there. The scope is
     * never kept or cancelled.
     */
    private fun doInMainThread(action: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            action()
        }
    }

    /**
     * The four keys are written together by setKey. Collapse wrappers read the collapsible keys
     * through keyProvider each time they send an event, so a later setKey changes the key they
     * report.
     */
    @JvmStatic
    var keyNativeCollapsable: String = ""

    @JvmStatic
    var keyNativeFull: String = ""

    @JvmStatic
    var keyNativeCollapsableSub: String = ""

    @JvmStatic
    var keyNativeFullSub: String = ""

    @JvmStatic
    var isNativeCollapsableLoading: Boolean = false

    @JvmStatic
    var isNativeCollapsableSubLoading: Boolean = false

    /**
     * Parsed with Color.parseColor into the call-to-action background on every collapse show. An
     * empty string leaves the layout's own background, and a string parseColor rejects makes it
     * throw during show.
     */
    var colorCTAButton: String = "#669900"

    // Full Screen Native
    var currentFullscreenLandscapeValue: Boolean = false
    /**
     * Updated by enableButtonCloseFullscreen even when no fullscreen activity exists.
     */
    var currentEnableButtonCloseFullScreen: Boolean = true
    var delayEnableCloseFullScreenValue: Int = 5

    /**
     * Shows one slot's ad as a bottom-anchored overlay in the activity's content root. The
     * container is kept across shows and rebuilt only when the root changes. buttonClose belongs
     * to the current show and is set back to null by hide.
     */
    class CollapseWrapper(
        private val slot: NativeAdSlots.Slot,
        private val keyProvider: () -> String
    ) {
        private var container: FrameLayout? = null
        private var buttonClose: View? = null
        /**
         * Outlives the close button view, so a state set before a show, or between shows, is
         * applied to the next button that show creates.
         */
        private var currentEnableButtonClose: Boolean = true
        fun enableButtonCloseState(enable: Boolean) {
            currentEnableButtonClose = enable
            enableButtonCloseClickable(enable)
        }
        private fun enableButtonCloseClickable(enable: Boolean) {
            buttonClose?.let {
                it.isClickable = enable
                it.isFocusable = enable
            }
        }

        fun show(activity: Activity, bottomSpacingPx: Int) {
            // A negative spacing becomes 0, so -12 turns into 0 and 30 stays 30.
            val safeBottomSpacing = bottomSpacingPx.coerceAtLeast(0)
            val adCollapsable = NativeAdSlots.get(slot)
            // With no ad in the slot, a DISPLAY_FAILED payload with reason not_ready is sent, and
            // nothing is added to the screen or marked showing.
            if (adCollapsable == null) {
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload(
                        "DISPLAY_FAILED",
                        slot.name,
                        keyProvider(),
                        mapOf("reason" to "not_ready")
                    )
                )
                return
            }
            val root = activity.findViewById<ViewGroup>(android.R.id.content)

            // Create container if needed, or again when the activity's content root has changed
            if (container?.parent !== root) {
                // The container is neither clickable nor focusable, so it does not take clicks for
                // itself.
                val newContainer = FrameLayout(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM
                    ).apply { setMargins(0, 0, 0, 0) }
                    isClickable = false
                    isFocusable = false
                }
                container = newContainer
                root.addView(newContainer)
            }

            // The margin is set now from the current insets, and again from the listener whenever
            // the root receives new insets, so the overlay follows changes to the system bars. The
            // listener replaces any earlier one on the root and returns the insets unconsumed, so
            // child views still receive them.
            updateContainerBottom(activity, safeBottomSpacing)
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                updateContainerBottom(activity, safeBottomSpacing)
                insets
            }

            // clear any existing
            container?.removeAllViews()
            // Mark state
            NativeAdSlots.setSlotShowing(slot, true)

            // attachToRoot is false, so the container only supplies layout params here; the view
            // is added at the addView call below, after binding.
            val nativeCollapseView = activity.layoutInflater.inflate(R.layout.native_collapse, container, false)
            val adView = nativeCollapseView.findViewById<NativeAdView>(R.id.native_ad_view)
            val adCallToAction = adView.findViewById<View>(R.id.ad_call_to_action)
            if (colorCTAButton.isNotEmpty()) {
                adCallToAction.background = ColorDrawable(Color.parseColor(colorCTAButton))
            }
            buttonClose = nativeCollapseView.findViewById(R.id.btnClose)

            NativeManager.populateUnifiedNativeAdView(adCollapsable, adView, nativeCollapseView)
            container?.addView(nativeCollapseView)

            // Closing calls hide(true), which sends HIDDEN_COLLAPSE.
            buttonClose?.setOnClickListener {
                hide(true)
            }
            // Runs after setOnClickListener because setting a listener makes the view clickable,
            // which would undo a disabled state.
            enableButtonCloseClickable(currentEnableButtonClose)
        }

        /**
         * Clears the slot's ad and its showing flag even when no container exists. The container
         * itself stays attached so the next show can reuse it.
         */
        fun hide(sendEvent: Boolean) {
            NativeAdSlots.clear(slot)
            if (container == null) {
                Log.d("AdMobUnityBridge", "Collapse container for ${slot.name} is null")
            } else {
                container?.removeAllViews()
                Log.d("AdMobUnityBridge", "Collapse container for ${slot.name} removed all views")
            }
            NativeAdSlots.setSlotShowing(slot, false)
            buttonClose = null
            if (sendEvent) {
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload("HIDDEN_COLLAPSE", slot.name, keyProvider())
                )
            }
        }

        /**
         * The bottom margin is the extra spacing plus the safe inset, so 24 px of spacing over a
         * 48 px navigation bar gives 72. If container is null, params are built but assigned to
         * nothing.
         */
        private fun updateContainerBottom(activity: Activity, extraBottomPx: Int) {
            val gestureBottomInsetPx = getBottomSafeInsetPx(activity)
            val totalBottomOffsetPx = extraBottomPx.coerceAtLeast(0) + gestureBottomInsetPx

            val layoutParams = (container?.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
                )
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.bottomMargin = totalBottomOffsetPx
            container?.layoutParams = layoutParams
            container?.requestLayout()
        }

        // Larger of the system bar inset and the display cutout inset at the bottom
        private fun getBottomSafeInsetPx(activity: Activity): Int {
            val content = activity.findViewById<View>(android.R.id.content)
            // Root insets are null until the view is attached, and then both values fall back to
            // 0. For example, a 48 px bar with no cutout gives 48.
            val insets = ViewCompat.getRootWindowInsets(content)
            val systemBarsBottom = insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            val displayCutoutBottom = insets?.displayCutout?.safeInsetBottom ?: 0
            return maxOf(systemBarsBottom, displayCutoutBottom)
        }
    }

    /**
     * There is one wrapper per slot, created on first use and kept, so its container is reused
     * across shows on the same content root.
     */
    private val collapseWrappers = EnumMap<NativeAdSlots.Slot, CollapseWrapper>(NativeAdSlots.Slot::class.java)

    /**
     * Only the activity matching the current orientation setting is told. The stored value is
     * updated either way.
     */
    @JvmStatic
    fun enableButtonCloseFullscreen(enable: Boolean) {
        if (currentFullscreenLandscapeValue) {
            if (NativeFullActivityLandscape.instance != null) {
                NativeFullActivityLandscape.instance?.enableButtonClose(enable)
            }
        } else {
            if (NativeFullActivity.instance != null) {
                NativeFullActivity.instance?.enableButtonClose(enable)
            }
        }
        currentEnableButtonCloseFullScreen = enable
    }

    /**
     * Reads the live activity and returns true when none exists. It does not consult
     * currentEnableButtonCloseFullScreen.
     */
    @JvmStatic
    fun isButtonCloseFullScreenEnable(): Boolean {
        return if (currentFullscreenLandscapeValue) {
            NativeFullActivityLandscape.instance?.isButtonCloseEnable ?: true
        } else {
            NativeFullActivity.instance?.isButtonCloseEnable ?: true
        }
    }

    /**
     * Synchronized so that first calls from different threads still create a single wrapper per
     * slot. Hide reads the map directly and never creates a wrapper, so hiding a slot that was
     * never shown does nothing.
     */
    @Synchronized
    private fun getCollapseWrapper(slot: NativeAdSlots.Slot): CollapseWrapper {
        return collapseWrappers.getOrPut(slot) {
            // Fullscreen slots, which can arrive through enableButtonCloseCollapseBySlot, get an
            // empty key here.
            CollapseWrapper(slot) { 
                when (slot) {
                    NativeAdSlots.Slot.COLLAPSIBLE -> keyNativeCollapsable
                    NativeAdSlots.Slot.COLLAPSIBLE_SUB -> keyNativeCollapsableSub
                    else -> ""
                }
            }
        }
    }

    /**
     * The when is used as an expression with no else branch, so it must list every Slot constant,
     * and adding a slot fails to compile until this is updated.
     */
    private fun getKeyBySlot(slot: NativeAdSlots.Slot): String {
        return when (slot) {
            NativeAdSlots.Slot.COLLAPSIBLE -> keyNativeCollapsable
            NativeAdSlots.Slot.COLLAPSIBLE_SUB -> keyNativeCollapsableSub
            NativeAdSlots.Slot.FULLSCREEN -> keyNativeFull
            NativeAdSlots.Slot.FULLSCREEN_SUB -> keyNativeFullSub
        }
    }

    //############################################################################################################

    @JvmStatic
    fun enableButtonCloseCollapse(enable: Boolean) {
        // Can create the wrapper, so the state is stored even if nothing has been shown yet.
        getCollapseWrapper(NativeAdSlots.Slot.COLLAPSIBLE).enableButtonCloseState(enable)
    }

    @JvmStatic
    fun enableButtonCloseCollapseBySlot(slot: NativeAdSlots.Slot, enable: Boolean) {
        getCollapseWrapper(slot).enableButtonCloseState(enable)
    }

    @JvmStatic
    fun enableButtonCloseCollapseSub(enable: Boolean) {
        getCollapseWrapper(NativeAdSlots.Slot.COLLAPSIBLE_SUB).enableButtonCloseState(enable)
    }

    //############################################################################################################

    @JvmStatic
    private fun isLoadingNativeCollapsable(): Boolean = NativeAdSlots.isSlotLoading(NativeAdSlots.Slot.COLLAPSIBLE)

    @JvmStatic
    private fun isLoadingNativeCollapsableSub(): Boolean = NativeAdSlots.isSlotLoading(NativeAdSlots.Slot.COLLAPSIBLE_SUB)

    /**
     * The readiness and showing queries in this group pass straight through to NativeAdSlots state
     * for the named slot.
     */
    @JvmStatic
    fun isNativeAdFullReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.FULLSCREEN)

    @JvmStatic
    fun isNativeAdCollapseReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.COLLAPSIBLE)

    @JvmStatic
    fun isNativeAdCollapseSubReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.COLLAPSIBLE_SUB)

    @JvmStatic
    fun isShowingCollapsable(): Boolean = NativeAdSlots.isSlotShowing(NativeAdSlots.Slot.COLLAPSIBLE)

    @JvmStatic
    fun isShowingCollapsableSub(): Boolean = NativeAdSlots.isSlotShowing(NativeAdSlots.Slot.COLLAPSIBLE_SUB)

    @JvmStatic
    fun isShowingFullscreen(): Boolean = NativeAdSlots.isSlotShowing(NativeAdSlots.Slot.FULLSCREEN)

    @JvmStatic
    fun isShowingFullscreenSub(): Boolean = NativeAdSlots.isSlotShowing(NativeAdSlots.Slot.FULLSCREEN_SUB)

    @JvmStatic
    fun isNativeAdFullSubReady(): Boolean = NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.FULLSCREEN_SUB)

    /**
     * Registers the asset views with the NativeAdView before binding. A missing headline or body
     * leaves its view INVISIBLE, so its space stays reserved, while a missing icon is GONE.
     */
    fun populateUnifiedNativeAdView(
        nativeAd: NativeAd,
        adView: NativeAdView,
        root: View
    ) {
        with(adView) {
            // Set the media view.
            mediaView = findViewById<MediaView>(R.id.ad_media)

            // Set other ad assets.
            headlineView = findViewById(R.id.ad_headline)
            bodyView = findViewById(R.id.ad_body)
            // btnOverlay is registered as the call-to-action view, while ad_call_to_action is only
            // given text.
            callToActionView = findViewById(R.id.btnOverlay)
            iconView = findViewById<ImageView>(R.id.ad_app_icon)

            // A null or empty callToAction shows "Open". For example, null becomes "" and then
            // "Open", while "Install" stays as it is.
            findViewById<Button>(R.id.ad_call_to_action).text = (nativeAd.callToAction ?: "").ifEmpty { "Open" }

            (headlineView as? TextView)?.apply {
                text = nativeAd.headline ?: ""
                visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
            }

            (bodyView as? TextView)?.apply {
                text = nativeAd.body ?: ""
                visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
            }

            (callToActionView as? TextView)?.apply {
                text = nativeAd.callToAction ?: ""
                // An empty but non-null callToAction leaves the view VISIBLE with no text.
                visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
            }

            (iconView as? ImageView)?.apply {
                val icon = nativeAd.icon
                if (icon == null) {
                    visibility = View.GONE
                } else {
                    setImageDrawable(icon.drawable)
                    visibility = View.VISIBLE
                }
            }

            // Called last so every asset view is registered before the ad is bound.
            setNativeAd(nativeAd)
        }
    }

    @JvmStatic
    fun initMobileAds(activity: Activity) {
        // Initialization starts on a new plain thread. The completion callback builds the
        // INITIALIZED payload and posts the send to the main thread. setAppMuted runs once
        // initialize returns, which may be before completion.
        val runnable = Runnable {
            MobileAds.initialize(activity) {
                val json = NativeUnityBridge.buildPayload("INITIALIZED", "", "", emptyMap())
                doInMainThread { NativeUnityBridge.sendAdsMessage(json) }
            }
            MobileAds.setAppMuted(true)
        }
        val initThread = Thread(runnable)
        initThread.start()
    }

    @JvmStatic
    fun loadFullscreen(context: Context) {
        NativeAdSlots.loadFullscreen(context)
    }

    @JvmStatic
    fun loadFullscreenSub(context: Context) {
        NativeAdSlots.loadFullscreenSub(context)
    }

    @JvmStatic
    fun loadCollapsible(context: Context) {
        NativeAdSlots.loadCollapsible(context)
    }

    @JvmStatic
    fun loadCollapsibleSub(context: Context) {
        NativeAdSlots.loadCollapsibleSub(context)
    }

    /**
     * Marks the slot showing and sends DISPLAYED before the activity starts, with no readiness
     * check here.
     */
    @JvmStatic
    fun showNativeFull(context: Context) {
        // Mark fullscreen slot as showing
        NativeAdSlots.setSlotShowing(NativeAdSlots.Slot.FULLSCREEN, true)
        val json = NativeUnityBridge.buildPayload("DISPLAYED", "FULLSCREEN", keyNativeFull)
        NativeUnityBridge.sendAdsMessage(json)
        // Zero animation resources turn off the enter and exit transitions.
        val options = ActivityOptions.makeCustomAnimation(context, 0,0).toBundle()
        val intentClass = if (currentFullscreenLandscapeValue) NativeFullActivityLandscape::class.java else NativeFullActivity::class.java
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
        val intent = Intent(context, intentClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, options)
    }

    @JvmStatic
    fun showNativeCollapse(activity: Activity, bottomSpacingPx: Int) {
        // Posted to the main thread because it changes the view hierarchy.
        doInMainThread {
            NativeUnityBridge.setUnitySurfaceToBottom(activity)
            getCollapseWrapper(NativeAdSlots.Slot.COLLAPSIBLE).show(activity, bottomSpacingPx)
        }
    }

    @JvmStatic
    fun showNativeCollapseSub(activity: Activity, bottomSpacingPx: Int) {
        doInMainThread {
            NativeUnityBridge.setUnitySurfaceToBottom(activity)
            getCollapseWrapper(NativeAdSlots.Slot.COLLAPSIBLE_SUB).show(activity, bottomSpacingPx)
        }
    }

    @JvmStatic
    fun setCTAButtonColor(colorHex: String) {
        colorCTAButton = colorHex
    }

    fun destroyNativeAdFullscreen() {
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
        if (ad != null) {
            // An exception from destroy is logged and does not stop the cleanup below.
            try {
                ad.destroy()
                Log.d("AdMobUnityBridge", "NativeAd FULLSCREEN destroyed")
            } catch (e: Exception) {
                Log.d("AdMobUnityBridge", "Error destroying NativeAd FULLSCREEN", e)
            }
        } else {
            Log.d("AdMobUnityBridge", "No NativeAd FULLSCREEN to destroy")
        }
        // The showing flag is cleared even when no ad existed or destroy threw, and the slot is
        // emptied so the destroyed ad is neither reported ready nor shown.
        NativeAdSlots.setSlotShowing(NativeAdSlots.Slot.FULLSCREEN, false)
        NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN)
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // Truncates toward zero, so 10 dp at density 2.75 gives 27 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    @JvmStatic
    fun setDelayEnableCloseFullScreen(delay: Int) {
        delayEnableCloseFullScreenValue = delay
    }

    @JvmStatic
    fun setCurrentFullscreenLandscape(isLandscape: Boolean) {
        currentFullscreenLandscapeValue = isLandscape
    }

    @JvmStatic
    fun setKey(keyFullScreen: String, keyCollapsible: String) {
        // The sub-slot keys become empty strings.
        setKey(keyFullScreen, keyCollapsible, "", "")
    }

    @JvmStatic
    fun setKey(keyFullScreen: String, keyCollapsible: String, keyFullScreenSub: String, keyCollapsibleSub: String) {
        keyNativeCollapsable = keyCollapsible
        keyNativeFull = keyFullScreen
        keyNativeCollapsableSub = keyCollapsibleSub
        keyNativeFullSub = keyFullScreenSub
        // configure takes the collapsible key first, unlike the parameter order of this method.
        NativeAdSlots.configure(keyCollapsible, keyFullScreen, keyCollapsibleSub, keyFullScreenSub)
    }

    @JvmStatic
    fun hideNativeCollapse(sendEvent: Boolean) {
        // Posted to the main thread. It does nothing if no wrapper exists for the slot yet.
        doInMainThread {
            collapseWrappers[NativeAdSlots.Slot.COLLAPSIBLE]?.hide(sendEvent)
        }
    }

    @JvmStatic
    fun hideNativeCollapseSub(sendEvent: Boolean) {
        doInMainThread {
            collapseWrappers[NativeAdSlots.Slot.COLLAPSIBLE_SUB]?.hide(sendEvent)
        }
    }
}

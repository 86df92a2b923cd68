/*
 * Shows the ad held in the FULLSCREEN slot as a full-screen native ad and reports failures and
 * hiding through the Unity bridge. onCreate pads the root for system bars and blocks back presses.
 * It then calls renderAds, which inflates the ad layout, binds the ad and wires the close button,
 * and starts a countdown when the layout has a countdown view. Whether the close button can be
 * clicked is stored in NativeManager and shared by enableButtonClose and the end of the countdown.
 * onDestroy stops the countdown, destroys the ad, clears the slot and sends HIDDEN_FULLSCREEN.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import com.beltenex.nativeadmob.NativeUnityBridge.buildPayload
import com.beltenex.nativeadmob.NativeUnityBridge.sendAdsMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeFullActivity : AppCompatActivity() {
    /**
     * Assigned only in renderAds once an ad is found, so enableButtonClose and isButtonCloseEnable
     * must run after a successful render or they throw UninitializedPropertyAccessException.
     */
    lateinit var btnClose: View
    private var buttonCloseSub: ImageView? = null
    /**
     * Stays null when no ad was rendered; onCreate starts the countdown only when this is
     * non-null.
     */
    var tvCountdown: TextView? = null
    var isShowingAvailableAds = false
    /**
     * Kept so onDestroy can cancel the countdown loop before the views go away.
     */
    private var countdownJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the static reference exists while the ad is rendered; hideAd,
        // the close button and a show without an ad clear it.
        instance = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativefull)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val rootView = findViewById<View>(R.id.main)
        // The root is padded by the system bar insets so the ad does not sit under the status or
        // navigation bar, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }
        // The callback is enabled and tied to this activity's lifecycle, so its empty handler
        // takes every back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back press is ignored while the ad is shown
            }
        })
        renderAds()
        if (tvCountdown != null) {
            startCountdownWithCoroutines()
        }
    }

    private fun renderAds() {
        // With no ad ready it reports DISPLAY_FAILED with reason not_ready, clears instance and
        // finishes, and the return skips all binding.
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
            ?: run {
                sendAdsMessage(buildPayload("DISPLAY_FAILED", "FULLSCREEN", null, mapOf("reason" to "not_ready")))
                instance = null
                finish()
                return
            }

        isShowingAvailableAds = true
        val adPlaceHolder: FrameLayout = this.findViewById(R.id.fl_adplaceholder)
        val adView = layoutInflater
            .inflate(R.layout.full_screen_native_ads, null) as NativeAdView
        tvCountdown = adView.findViewById(R.id.tvCountdown)
        populateUnifiedNativeAdView(ad, adView)
        // The ad view is fully bound before being attached, and the placeholder is emptied first
        // so it holds only one ad view.
        adPlaceHolder.removeAllViews()
        adPlaceHolder.addView(adView)
        val button = adView.findViewById<View>(R.id.ad_call_to_action)
        // Color.parseColor throws on text it cannot read, such as "red!", while an empty value
        // keeps the layout's own background.
        if (NativeManager.colorCTAButton.isNotEmpty()) {
            button.setBackground(ColorDrawable(Color.parseColor(NativeManager.colorCTAButton)))
        }
        btnClose = adView.findViewById(R.id.btnClose)
        Log.e("NativeAdsFUll", "btnClose: " + btnClose)
        // Errors from destroy are swallowed so finish still runs, and onDestroy then does the slot
        // cleanup.
        btnClose.setOnClickListener { v: View? ->
            try { ad.destroy() } catch (_: Throwable) {}
            instance = null
            finish()
        }
        // Applies the stored flag so the button's clickability matches NativeManager when the ad
        // is first shown.
        enableButtonClose(
            NativeManager.currentEnableButtonCloseFullScreen
        )
    }

    /**
     * Example: a delay of 3 shows 3, 2 and 1 for one second each, then shows the button after
     * about 3 s. It is clickable only if the flag is true at that moment. A delay of 0 or less
     * skips the loop and shows the button right away.
     */
    private fun startCountdownWithCoroutines() {
        btnClose.visibility = View.INVISIBLE
        btnClose.isClickable = false
        btnClose.isFocusable = false
        tvCountdown?.visibility = View.VISIBLE
        val delayexitNumber = NativeManager.delayEnableCloseFullScreenValue
        tvCountdown?.text = delayexitNumber.toString()
        countdownJob = CoroutineScope(Dispatchers.Main).launch {
            for (i in delayexitNumber downTo 1) {
                tvCountdown?.text = i.toString()
                delay(1000)
            }
            btnClose.visibility = View.VISIBLE
            if (NativeManager.currentEnableButtonCloseFullScreen) {
                btnClose.isClickable = true
                btnClose.isFocusable = true
            }
            tvCountdown?.visibility = View.INVISIBLE
        }
    }

    /**
     * Because the countdown reads the flag when it ends, a call made during the countdown decides
     * whether the button becomes clickable.
     */
    fun enableButtonClose(enable: Boolean) {
        btnClose.isClickable = enable
        btnClose.isFocusable = enable
        NativeManager.currentEnableButtonCloseFullScreen =
            enable
    }

    /**
     * The work is posted to the main dispatcher, so callers on other threads can use it. finish
     * then leads to the onDestroy cleanup.
     */
    fun hideAd() {
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            instance = null
            finish()
        }
    }

    /**
     * This reflects clickability, not visibility, and stays false while the countdown runs.
     */
    val isButtonCloseEnable: Boolean
        get() = btnClose.isClickable
    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
        CoroutineScope(Dispatchers.Main).launch {
            NativeManager.destroyNativeAdFullscreen()
            NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN)
            sendAdsMessage(
                buildPayload(
                    "HIDDEN_FULLSCREEN",
                    "FULLSCREEN",
                    NativeAdSlots.getAdId(NativeAdSlots.Slot.FULLSCREEN)
                )
            )
        }
    }


    /**
     * btnOverlay is registered as the click target, while the visible ad_call_to_action button
     * only gets its text set. A missing headline, body or call to action is made INVISIBLE, which
     * keeps its space, while a missing icon is made GONE. setNativeAd comes last, after every
     * asset view is registered and filled.
     */
    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media))
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline))
        adView.setBodyView(adView.findViewById(R.id.ad_body))
        adView.setCallToActionView(adView.findViewById(R.id.btnOverlay))
        (adView.findViewById<AppCompatButton>(R.id.ad_call_to_action))
            .setText(nativeAd.callToAction)
        adView.setIconView(adView.findViewById(R.id.ad_app_icon))

        var body = nativeAd.body
        if (body == null || body.isNotEmpty()) body = "- $body"

        val headlineView = adView.headlineView
        if (headlineView is TextView) {
            headlineView.text = if (nativeAd.headline != null) nativeAd.headline else " $body"
            headlineView.visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        val bodyView = adView.bodyView
        if (bodyView is TextView) {
            bodyView.text = if (nativeAd.body != null) nativeAd.body else ""
            bodyView.visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }

        val callToActionView = adView.callToActionView
        if (callToActionView is TextView) {
            callToActionView.text = if (nativeAd.callToAction != null) nativeAd.callToAction else ""
            callToActionView.visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.INVISIBLE
        }

        val icon = nativeAd.icon
        val iconView = adView.iconView
        if (iconView is ImageView) {
            if (icon == null) {
                iconView.visibility = View.GONE
            } else {
                iconView.setImageDrawable(icon.drawable)
                iconView.visibility = View.VISIBLE
            }
        }
        adView.setNativeAd(nativeAd)
    }

    companion object {
        /**
         * Points to the live activity while an ad is shown; every path that finishes the activity
         * sets it back to null.
         */
        var instance: NativeFullActivity? = null
    }
}

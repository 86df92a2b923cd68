/*
 * Shows the native ad held in the fullscreen slot as a landscape full-screen activity and reports
 * its lifecycle through NativeUnityBridge. onCreate publishes itself as the static instance, pads
 * the root for system bars, swallows back presses and renders the ad. If rendering found a
 * countdown view, a main-thread coroutine hides the close button until the countdown ends. The
 * close button, hideAd and onDestroy each reset the instance. onDestroy also cancels the
 * countdown, destroys the fullscreen ad, clears the slot and sends HIDDEN_FULLSCREEN.
 */
package com.beltenex.nativeadmob

import android.annotation.SuppressLint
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeFullActivityLandscape : AppCompatActivity() {

    /**
     * The companion exposes the live activity so other code can call hideAd or enableButtonClose;
     * it is set in onCreate and reset to null on each closing path here.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: NativeFullActivityLandscape? = null
    }

    private var buttonCloseSub: ImageView? = null

    /**
     * Set true only after renderAds finds an ad, and set back to false by hideAd.
     */
    var isShowingAvailableAds = false
    private var countdownJob: Job? = null
    var tvCountdown: TextView? = null
    /**
     * Assigned in renderAds from the inflated ad layout; when no ad is available the activity
     * finishes first, so code reading btnClose must not run in that case.
     */
    lateinit var btnClose: ImageView

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the instance is reachable from the earliest point.
        instance = this

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativefull)

        // Pad the root view by the system bar insets
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, windowInsets  ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }

        // This enabled callback takes every back press, so the activity closes only through the
        // close button, hideAd or other calls to finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // No se hace nada deliberadamente para sobreescribir el comportamiento.
            }
        })

        renderAds()

        // tvCountdown is non-null only when renderAds found an ad and the layout contains
        // tvCountdown, so a missing ad skips the countdown.
        if (tvCountdown != null ) {
            startCountdownWithCoroutines()
        }
    }


    private fun renderAds() {
        // An empty slot sends DISPLAY_FAILED with reason not_ready and closes the activity without
        // inflating any view.
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
        if (ad == null) {
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    event = "DISPLAY_FAILED",
                    slot = "FULLSCREEN",
                    adUnitId = null,
                    extras = mapOf("reason" to "not_ready")
                )
            )
            instance = null
            finish()
            return
        }

        isShowingAvailableAds = true

        val frameLayout: FrameLayout = findViewById(R.id.fl_adplaceholder)
        val adView = layoutInflater.inflate(R.layout.full_screen_native_ads_landscape, null) as NativeAdView

        tvCountdown = adView.findViewById(R.id.tvCountdown)
        populateUnifiedNativeAdView(ad, adView)

        frameLayout.removeAllViews()
        frameLayout.addView(adView)

        val adCallToAction = adView.findViewById<View>(R.id.ad_call_to_action)
        // An empty string keeps the layout's background; otherwise the value must be a format
        // Color.parseColor accepts, such as "#FF0000", or parseColor throws.
        if (NativeManager.colorCTAButton.isNotEmpty()) {
            adCallToAction.background =
                ColorDrawable(Color.parseColor(NativeManager.colorCTAButton))
        }

        btnClose = adView.findViewById(R.id.btnClose)
        Log.e("NativeAdsFUll", "btnClose: ${btnClose}")
        // Destroying the ad is wrapped so a failure there still lets the activity finish.
        btnClose.setOnClickListener {
            try { ad.destroy() } catch (_: Throwable) {}
            instance = null
            finish()
        }

        // Applies the current shared flag now; the countdown re-reads the same flag when it ends.
        enableButtonClose(NativeManager.currentEnableButtonCloseFullScreen)
    }


    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = mediaView
        val headlineView = adView.findViewById<View>(R.id.ad_headline)
        adView.headlineView = headlineView
        val bodyView = adView.findViewById<View>(R.id.ad_body)
        adView.bodyView = bodyView

        // The click target registered with the SDK is btnOverlay, while ad_call_to_action only
        // shows the call-to-action text.
        val callToActionView = adView.findViewById<View>(R.id.btnOverlay)
        adView.callToActionView = callToActionView

        val btnCTA = adView.findViewById<AppCompatButton>(R.id.ad_call_to_action)
        btnCTA.text = nativeAd.callToAction

        val iconView = adView.findViewById<View>(R.id.ad_app_icon)
        adView.iconView = iconView

        var body = nativeAd.body
        if (body == null || body.length > 0) {
            body = "- $body"
        }

        (adView.headlineView as? TextView)?.apply {
            text = nativeAd.headline ?: " $body"
            visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.bodyView as? TextView)?.apply {
            text = nativeAd.body ?: ""
            visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.callToActionView as? TextView)?.apply {
            text = nativeAd.callToAction ?: ""
            visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.INVISIBLE
        }

        nativeAd.icon.let {
            val icon = nativeAd.icon
            val iconView = adView.iconView as? ImageView
            if (icon == null) {
                iconView?.visibility = View.GONE
            } else {
                iconView?.setImageDrawable(icon.drawable)
                iconView?.visibility = View.VISIBLE
            }
        }

        // Called after all asset views are assigned, so the SDK sees every registered view.
        adView.setNativeAd(nativeAd)
    }

    private fun startCountdownWithCoroutines() {
        btnClose.visibility = View.INVISIBLE
        btnClose.isClickable = false
        btnClose.isFocusable = false
        tvCountdown?.visibility = View.VISIBLE

        // Example: a value of 5 shows 5, 4, 3, 2, 1 for a second each and reveals the button after
        // about five seconds; zero or less skips the loop and reveals it at once.
        var currentCountdown = NativeManager.delayEnableCloseFullScreenValue
        tvCountdown?.text = "$currentCountdown"
        countdownJob = CoroutineScope(Dispatchers.Main).launch {
            while (currentCountdown > 0) {
                tvCountdown?.text = "$currentCountdown"
                delay(1000)
                currentCountdown--
            }

            // The button always becomes visible, but becomes clickable only if the shared flag is
            // still true, so enableButtonClose(false) during the countdown keeps it disabled.
            btnClose.visibility = View.VISIBLE
            if (NativeManager.currentEnableButtonCloseFullScreen) {
                btnClose.isClickable = true
                btnClose.isFocusable = true
            }
            tvCountdown?.visibility = View.INVISIBLE
        }
    }


    /**
     * Also stores the state in NativeManager so the end of the countdown uses the latest value.
     */
    fun enableButtonClose(enable: Boolean) {
        btnClose.isClickable = enable
        btnClose.isFocusable = enable
        NativeManager.currentEnableButtonCloseFullScreen = enable
    }

    fun hideAd() {
        // Posted to the main dispatcher so callers on other threads can close the activity.
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            instance = null
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the loop from touching views after the activity is destroyed.
        countdownJob?.cancel()
        // This block runs after onDestroy returns; it clears the slot first, then sends
        // HIDDEN_FULLSCREEN with whatever getAdId returns for the slot at that point.
        CoroutineScope(Dispatchers.Main).launch {
            NativeManager.destroyNativeAdFullscreen()
            NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN)

            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    event = "HIDDEN_FULLSCREEN",
                    slot = "FULLSCREEN",
                    adUnitId = NativeAdSlots.getAdId(NativeAdSlots.Slot.FULLSCREEN)
                )
            )
        }
    }

    /**
     * Reports clickability, which stays false while the countdown is running.
     */
    val isButtonCloseEnable: Boolean
        get() = btnClose.isClickable
}

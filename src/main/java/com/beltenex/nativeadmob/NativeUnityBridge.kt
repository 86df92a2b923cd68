/*
 * Forwards ad events from Android to a Unity GameObject as JSON strings and adjusts how Unity's
 * render surface stacks against other views. The send methods look up
 * `UnityPlayer.UnitySendMessage` by reflection on every call and always target
 * `unityListenerObject`. Surface lookup first reads an `mUnityPlayer` field on the activity and
 * calls its `getView`, then falls back to scanning the window's decor view. The tree-search
 * helpers return the first match in depth-first order, and the z-order helpers act on the views
 * they find.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Field
import org.json.JSONObject

object NativeUnityBridge {
    const val TAG = "AdMobUnityBridge"
    /**
     * When true, both send methods return at once, with no logging and no reflection.
     */
    @JvmStatic
    var isTestInAndroid: Boolean = false
    /**
     * Tên GameObject nhận callback từ Android
     */
    @JvmStatic
    var unityListenerObject: String = "AdMobAdListener"

    /**
     * Tên method Unity callback
     */
    @JvmStatic
    var onAdsEventReceived: String = "OnAdsEventReceived"

    /**
     * Payload chuẩn:
     * {
     *   "event": "...",
     *   "slot": "...",
     *   "ad_unit_id": "...",
     *   ...
     * }
     */
    @JvmStatic
    fun buildPayload(
        event: String,
        slot: String,
        adUnitId: String?,
        extras: Map<String, Any?> = emptyMap()
    ): String {
        val json = JSONObject()
        json.put("event", event)
        json.put("slot", slot)
        // A null ad unit id becomes an empty string, so the key is always present in the payload.
        json.put("ad_unit_id", adUnitId ?: "")

        // Extras are written after the standard keys, so an extra named "slot" replaces the slot
        // argument; a null value is stored as JSON null rather than being dropped.
        for ((k, v) in extras) {
            json.put(k, v ?: JSONObject.NULL)
        }

        return json.toString()
    }
    /**
     * Walks up the superclass chain because `getDeclaredField` only sees fields declared on that
     * exact class; returns null once the chain ends without a match.
     */
    private fun findFieldInHierarchy(clazz: Class<*>?, fieldName: String): Field? {
        var current = clazz
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName)
            } catch (_: Throwable) {
                current = current.superclass
            }
        }
        return null
    }

    @JvmStatic
    fun getUnitySurfaceDebug(activity: Activity): String {
        val view = getUnitySurfaceView(activity)
        val json = JSONObject()
        json.put("found", view != null)
        if (view != null) {
            json.put("class", view.javaClass.name)
            json.put("hash", view.hashCode())
        }
        return json.toString()
    }
    @JvmStatic
    fun getUnitySurfaceView(activity: Activity): SurfaceView? {
        // Any exception in this reflective path is swallowed, and control falls through to the
        // decor-view search.
        try {
            val unityField = findFieldInHierarchy(activity.javaClass, "mUnityPlayer")
            if (unityField != null) {
                unityField.isAccessible = true

                val unityPlayer = unityField.get(activity)
                if (unityPlayer != null) {
                    val getViewMethod = unityPlayer.javaClass.methods
                        .firstOrNull { it.name == "getView" && it.parameterTypes.isEmpty() }

                    // The safe cast yields null when `getView` is missing or returns something
                    // that is not a View.
                    val unityView = getViewMethod?.invoke(unityPlayer) as? View
                    if (unityView != null) {
                        // Once Unity's view is found, its subtree result is returned as is, even
                        // if null; the decor-view fallback is not tried.
                        return findSurfaceView(unityView)
                    }
                }
            }
        } catch (_: Throwable) {
        }

        // Searches the whole window hierarchy and returns the first SurfaceView in depth-first
        // order.
        return try {
            val root = activity.window?.decorView ?: return null
            findSurfaceView(root)
        } catch (_: Throwable) {
            null
        }
    }
    @JvmStatic
    fun sendAdsMessage(message: String) {
        if (isTestInAndroid) return
        try {
            Log.d(
                TAG,
                "UnitySendMessage => obj=$unityListenerObject method=$onAdsEventReceived payload=$message"
            )
            // Resolving the class by name avoids a compile-time dependency on Unity; if the class
            // is absent, the failure is logged and not thrown.
            val clazz = Class.forName("com.unity3d.player.UnityPlayer")
            val method = clazz.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
            method.invoke(null, unityListenerObject, onAdsEventReceived, message)
        } catch (t: Throwable) {
            Log.d(TAG, "UnitySendMessage failed", t)
        }
    }

    /**
     * Same delivery as `sendAdsMessage`, except the caller picks the Unity method name; the
     * receiving object is still `unityListenerObject`.
     */
    @JvmStatic
    fun sendUnityMessage(method: String, message: String = "") {
        if (isTestInAndroid) return
        try {
            Log.d(
                TAG,
                "UnitySendMessage => obj=$unityListenerObject method=$method payload=$message"
            )
            val clazz = Class.forName("com.unity3d.player.UnityPlayer")
            val sendMessageMethod = clazz.getMethod(
                "UnitySendMessage",
                String::class.java,
                String::class.java,
                String::class.java
            )
            sendMessageMethod.invoke(null, unityListenerObject, method, message)
        } catch (t: Throwable) {
            Log.d(TAG, "UnitySendMessage failed", t)
        }
    }

    @JvmStatic
    fun setUnitySurfaceToBottom(activity: Activity): Boolean {
        // Returns false only when no SurfaceView is found; it still returns true if the z-order
        // calls throw.
        val unitySurface = getUnitySurfaceView(activity) ?: return false
        try {
            unitySurface.setZOrderOnTop(false)
            unitySurface.setZOrderMediaOverlay(false)
            Log.e(TAG, "Set Unity SurfaceView to bottom")
        } catch (_: Throwable) {
        }
        return true
    }
    /**
     * For a view inside A inside B, A brings the view to front, then B brings A to front, so the
     * view's branch ends up last in every ancestor's child order.
     */
    fun bringToFrontThroughParents(view: View) {
        var child: View = view
        var parent = view.parent

        while (parent is ViewGroup) {
            parent.bringChildToFront(child)
            child = parent
            parent = parent.parent
        }

        view.bringToFront()
    }
    /**
     * Preorder search in child index order; the root itself is checked before its children.
     */
    fun findSurfaceView(root: View): SurfaceView? {
        if (root is SurfaceView) return root

        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                val found = findSurfaceView(child)
                if (found != null) return found
            }
        }

        return null
    }

    /**
     * Like `findSurfaceView`, but a TextureView also matches; within one node, the SurfaceView
     * check comes first.
     */
    fun findVideoRenderView(root: View): View? {
        if (root is SurfaceView) return root
        if (root is TextureView) return root

        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                val found = findVideoRenderView(child)
                if (found != null) return found
            }
        }

        return null
    }
    fun setRenderViewToTop(view: View?) {
        if (view == null) return

        if (view is TextureView) {
            Log.e(TAG, "Start Bring texture view to top")

            // A TextureView draws inside the view hierarchy, so reordering every ancestor and
            // raising its Z affects what draws over it.
            bringToFrontThroughParents(view)
            view.elevation = 1_000_000f
            view.translationZ = 1_000_000f
            view.requestLayout()
            view.invalidate()

            Log.e(TAG, "Bring texture view to top")
        } else {
            Log.e(TAG, "Not texture view ")
            (view.parent as? ViewGroup)?.bringChildToFront(view)
            view.bringToFront()

            view.elevation = 1_000_000f
            view.translationZ = 1_000_000f

            view.requestLayout()
            view.invalidate()
        }
    }
}

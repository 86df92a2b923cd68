/* Stand-in for Unity's UnityPlayer (Unity is the host that loads this plug-in, not served here). */
package com.unity3d.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Every message sent to Unity, in order, as "gameObject.method payload". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private final FrameLayout view;

    public UnityPlayer(Activity activity) {
        view = new FrameLayout(activity);
        view.addView(new SurfaceView(activity));
    }

    public FrameLayout getView() {
        return view;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        // Printed and kept here; the real call invokes the method on that Unity GameObject.
        System.out.println(line);
        messages.add(line);
    }
}

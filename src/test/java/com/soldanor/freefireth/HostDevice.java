/*
 * Builds the device-side inputs that tests feed the game, with no state shared between its
 * methods. dataConnection pushes a modem data-connection state into each distinct TelephonyManager
 * the activity can reach and calls the listeners registered on them. mouse wraps a position and
 * scroll into a MotionEvent and injects it through the activity's UnityPlayer. received
 * round-trips a Bundle through a Parcel, and heard packs recognizer alternatives into a results
 * Bundle. dataConnection only reaches listeners registered before it runs.
 */
package com.soldanor.freefireth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * For runner scripts and tests: plays the device's parts that Robolectric leaves still and a script
 * cannot write: the modem telling of a data connection change, a mouse moving over the game, the words
 * a recognizer heard and the parameters it sends.
 */
public final class HostDevice {
    /**
     * The modem reports a data connection state (TelephonyManager.DATA_*) on a network type (NETWORK_TYPE_*): the
     * application's TelephonyManager and the activity's (its own with activity contexts) read it, and the callbacks
     * registered on them, and only those, hear of it.
     */
    public static void dataConnection(Activity activity, int state, int networkType) {
        // The set keeps the application's manager first and drops the activity's when both return
        // the same manager, so each manager is updated, and each of its listeners called, once.
        for (Object manager : new LinkedHashSet<>(Arrays.asList(activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE),
                activity.getSystemService(Context.TELEPHONY_SERVICE)))) {
            ShadowTelephonyManager modem = shadowOf((TelephonyManager) manager);
            modem.setDataState(state);
            modem.setDataNetworkType(networkType);
            // getCallbackForListener is not public, so it is called by reflection with the
            // listener interface as its Class argument; it yields the callbacks registered for
            // that interface on this manager.
            Iterable<?> registered = ReflectionHelpers.callInstanceMethod(modem, "getCallbackForListener",
                    ReflectionHelpers.ClassParameter.from(Class.class, TelephonyCallback.DataConnectionStateListener.class));
            for (Object callback : registered)
                ((TelephonyCallback.DataConnectionStateListener) callback).onDataConnectionStateChanged(state, networkType);
        }
    }

    /** A mouse at x,y with the given MotionEvent.BUTTON_* bits down and scroll axes, handed to the game's view. */
    public static boolean mouse(Activity activity, float x, float y, int buttons, float scrollH, float scrollV) throws Exception {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, scrollH);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scrollV);
        long now = SystemClock.uptimeMillis();
        // Any nonzero scroll axis makes a scroll event, otherwise a hover move: mouse(a, 5, 5, 0,
        // 0, -1) sends ACTION_SCROLL, while mouse(a, 5, 5, MotionEvent.BUTTON_PRIMARY, 0, 0) sends
        // a hover move with the primary bit set.
        int action = scrollH != 0 || scrollV != 0 ? MotionEvent.ACTION_SCROLL : MotionEvent.ACTION_HOVER_MOVE;
        // One pointer, with down time and event time both now, no meta state, precision 1, device
        // 0, and no edge flags or flags; only the button bits come from the caller, and the source
        // is the mouse.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // The player sits in a private field of UnityPlayerActivity, so the activity passed in
        // must be one of those or Field.get throws.
        Field player = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        player.setAccessible(true);
        return ((UnityPlayer) player.get(activity)).injectEvent(event);
    }

    /**
     * A Bundle as another process's call hands it to the app (a recognizer's parameters): written to a Parcel and read
     * back, so it holds no class loader, as a Bundle that came over Binder does.
     */
    public static Bundle received(Bundle sent) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(sent);
        // Rewinds to the start so readBundle reads what writeBundle just wrote; left at the end,
        // it would find no data.
        parcel.setDataPosition(0);
        Bundle received = parcel.readBundle();
        // The Bundle has already been read out, so the Parcel goes back to the pool and must not
        // be touched again.
        parcel.recycle();
        return received;
    }

    /** The results bundle of a recognizer that heard the given alternatives. */
    public static Bundle heard(String[] alternatives) {
        Bundle results = new Bundle();
        // putStringArrayList takes an ArrayList, so the fixed-size list from Arrays.asList is
        // copied.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        return results;
    }
}

package com.soldanor.freefireth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * For runner scripts and tests: plays the device's parts that Robolectric leaves still and a script
 * cannot write: the modem telling of a data connection change, a mouse moving over the game, the words
 * a recognizer heard.
 */
public final class HostDevice {
    /** The modem reports a data connection state (TelephonyManager.DATA_*) on a network type (NETWORK_TYPE_*). */
    public static void dataConnection(Activity activity, int state, int networkType) {
        ShadowTelephonyManager modem = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        modem.setDataState(state);
        modem.setDataNetworkType(networkType);
        Object callback = modem.getLastTelephonyCallback();
        if (callback instanceof TelephonyCallback.DataConnectionStateListener)
            ((TelephonyCallback.DataConnectionStateListener) callback).onDataConnectionStateChanged(state, networkType);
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
        int action = scrollH != 0 || scrollV != 0 ? MotionEvent.ACTION_SCROLL : MotionEvent.ACTION_HOVER_MOVE;
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        Field player = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        player.setAccessible(true);
        return ((UnityPlayer) player.get(activity)).injectEvent(event);
    }

    /** The results bundle of a recognizer that heard the given alternatives. */
    public static Bundle heard(String[] alternatives) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        return results;
    }
}

/*
 * Bridges Android mouse input to a Unity frame loop. onCapturedPointer and onGenericMotionEvent
 * run per event and fold raw input into a shared real-time record while holding its lock, marking
 * it dirty. onUnityFrame, called once per frame, turns that record into a frame snapshot of
 * position, deltas, scroll deltas and per-button press and release edges, then clears the dirty
 * flag and the latched buttons. The getters read only the snapshot, so their values hold steady
 * between frame calls, and the register, unregister and capture methods pass through to the main
 * activity when one is set.
 */
package com.soldanor.freefireth;

import android.view.MotionEvent;

import com.google.gson.Gson;

public class AndroidMouse {

    /**
     * Index i in both Buttons arrays is tested against MotionEvent mask 1 << i, so 0, 1 and 2
     * check masks 1, 2 and 4 (BUTTON_PRIMARY, BUTTON_SECONDARY, BUTTON_TERTIARY).
     */
    public static final int PRIMARY_BUTTON = 0;
    public static final int SECONDARY_BUTTON = 1;
    public static final int TERTIARY_BUTTON = 2;

    /**
     * Written by the event callbacks and read and reset by onUnityFrame, all while synchronized on
     * this instance.
     */
    private static class MouseStatus_RealTime {
        /**
         * Set by any event since the last frame; while it is false, onUnityFrame reports zero
         * motion and scroll deltas and clears the button edges.
         */
        public boolean Dirty = false;
        /**
         * Captured-pointer events report relative motion, so these sum every event since the last
         * frame and are reset once consumed.
         */
        public float CapturedPointer_DeltaX = 0;
        public float CapturedPointer_DeltaY = 0;
        /**
         * Absolute position from the latest non-captured event; each event overwrites it, so only
         * the last one before a frame counts.
         */
        public float GenericMotionEvent_X = 0;
        public float GenericMotionEvent_Y = 0;
        public float ScrollH = 0;
        public float ScrollV = 0;
        /**
         * Latched with OR, so a button pressed and released between two frames still reads as
         * pressed for one frame.
         */
        public boolean[] Buttons = { false, false, false };
    }
    /**
     * Snapshot rebuilt by onUnityFrame; the getters read it without taking the lock.
     */
    private static class MouseStatus_UnityFrame {
        public boolean HasPointerCapture;
        public float X, Y;
        public float DeltaX, DeltaY;
        public float ScrollH, ScrollV;
        public float DeltaScrollH, DeltaScrollV;
        public ButtonStatus[] Buttons = new ButtonStatus[] { new ButtonStatus(), new ButtonStatus(), new ButtonStatus() };
    }
    private static class ButtonStatus {
        public boolean Pressing;
        public boolean JustPressed;
        public boolean JustReleased;
    }
    private static class MotionEventJSON {
        public float x, y;
        public float scroll_h, scroll_v;
        public boolean left, mid, right;
        public String action;
        public String source;
    }

    private static MouseStatus_RealTime _InputStatus = new MouseStatus_RealTime();
    private static MouseStatus_UnityFrame _OutputStatus = new MouseStatus_UnityFrame();
    private static Gson gson = new Gson();
    /**
     * Reports no capture when no main activity is set.
     */
    private static boolean _hasPointerCapture() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return false;
        return activity.hasPointerCapture();
    }
    /**
     * Scroll axes keep only the latest event's value, while button bits are OR-ed into the latch
     * until the next frame clears them.
     */
    private static void updateInputMouseStatus(MotionEvent event) {
        _InputStatus.ScrollH = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        _InputStatus.ScrollV = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        for(int i=0; i<_InputStatus.Buttons.length; i++) {
            // For i = 1 the mask is 2, so a secondary press in any event this frame leaves
            // Buttons[1] true.
            _InputStatus.Buttons[i] |= event.isButtonPressed(1 << i);
        }
    }
    private static void sendMotionEventToUnity(String target, MotionEvent event) {}
    /**
     * Adds the event's relative motion to the pending captured deltas.
     */
    public static void onCapturedPointer(MotionEvent event) {
        synchronized (_InputStatus) {
            _InputStatus.Dirty = true;
            _InputStatus.CapturedPointer_DeltaX += event.getX();
            _InputStatus.CapturedPointer_DeltaY += event.getY();
            updateInputMouseStatus(event);
        }
    }
    /**
     * Stores the event's absolute position, replacing any earlier one from the same frame.
     */
    public static void onGenericMotionEvent(MotionEvent event) {
        synchronized (_InputStatus) {
            _InputStatus.Dirty = true;
            _InputStatus.GenericMotionEvent_X = event.getX();
            _InputStatus.GenericMotionEvent_Y = event.getY();
            updateInputMouseStatus(event);
        }
    }
    public static void onUnityFrame() {
        // Queried before taking the lock, so the activity call is not made while _InputStatus is
        // held.
        boolean hasPointerCapture = _hasPointerCapture();
        synchronized (_InputStatus) {
            // On a capture-mode change the frame reports zero delta, because old and new X/Y are
            // in different coordinate systems and their difference would be a spurious jump.
            if (_OutputStatus.HasPointerCapture != hasPointerCapture) {
                _OutputStatus.HasPointerCapture = hasPointerCapture;
                _OutputStatus.DeltaX = 0;
                _OutputStatus.DeltaY = 0;
                if(_InputStatus.Dirty) {
                    // Leaving capture: position restarts from the last absolute event position.
                    if (hasPointerCapture == false) {
                        _OutputStatus.X = _InputStatus.GenericMotionEvent_X;
                        _OutputStatus.Y = _InputStatus.GenericMotionEvent_Y;
                    } else {
                        // Entering capture: position restarts at 0,0 and relative motion gathered
                        // before the switch is dropped.
                        _OutputStatus.X = 0;
                        _OutputStatus.Y = 0;
                        _InputStatus.CapturedPointer_DeltaX = 0;
                        _InputStatus.CapturedPointer_DeltaY = 0;
                    }
                }
            } else {
                // No events this frame means no motion.
                if(!_InputStatus.Dirty) {
                    _OutputStatus.DeltaX = 0;
                    _OutputStatus.DeltaY = 0;
                } else {
                    // Delta is new absolute minus previous snapshot; X going from 100 to 130 gives
                    // DeltaX 30.
                    if(hasPointerCapture == false) {
                        float x = _InputStatus.GenericMotionEvent_X;
                        _OutputStatus.DeltaX = x - _OutputStatus.X;
                        float y = _InputStatus.GenericMotionEvent_Y;
                        _OutputStatus.DeltaY = y - _OutputStatus.Y;
                        _OutputStatus.X = x;
                        _OutputStatus.Y = y;
                    } else {
                        // Captured deltas of 2, 5 and -1 give DeltaX 6 and move X by 6; zeroing
                        // afterwards keeps the next frame from counting them again.
                        float dx = _InputStatus.CapturedPointer_DeltaX;
                        float dy = _InputStatus.CapturedPointer_DeltaY;
                        _OutputStatus.DeltaX = dx;
                        _OutputStatus.DeltaY = dy;
                        _OutputStatus.X += dx;
                        _OutputStatus.Y += dy;
                        _InputStatus.CapturedPointer_DeltaX = 0;
                        _InputStatus.CapturedPointer_DeltaY = 0;
                    }
                }
            }
            // Scroll delta compares the latest axis value with the one stored at the previous
            // dirty frame; ScrollV going from 0 to 1 gives DeltaScrollV 1.
            if(_InputStatus.Dirty) {
                float scrollH = _InputStatus.ScrollH;
                _OutputStatus.DeltaScrollH = scrollH - _OutputStatus.ScrollH;
                float scrollV = _InputStatus.ScrollV;
                _OutputStatus.DeltaScrollV = scrollV - _OutputStatus.ScrollV;
                _OutputStatus.ScrollH = scrollH;
                _OutputStatus.ScrollV = scrollV;
                for (int i = 0; i < _InputStatus.Buttons.length; i++) {
                    ButtonStatus b = _OutputStatus.Buttons[i];
                    // JustPressed is true only on a false-to-true change and JustReleased only on
                    // true-to-false, so each lasts a single frame.
                    b.JustPressed = !b.Pressing && _InputStatus.Buttons[i];
                    b.JustReleased = b.Pressing && !_InputStatus.Buttons[i];
                    b.Pressing = _InputStatus.Buttons[i];
                    // Clearing the latch makes the next frame reflect only events that arrive
                    // after this one.
                    _InputStatus.Buttons[i] = false;
                }
            } else {
                // Without events Pressing is kept as it was; only the one-frame edges are cleared.
                _OutputStatus.DeltaScrollH = 0;
                _OutputStatus.DeltaScrollV = 0;
                for (int i = 0; i < _InputStatus.Buttons.length; i++) {
                    ButtonStatus b = _OutputStatus.Buttons[i];
                    b.JustPressed = false;
                    b.JustReleased = false;
                }
            }
            // Cleared last, inside the lock, so an event arriving after this frame marks the next
            // one dirty.
            _InputStatus.Dirty = false;
        }
    }
    /**
     * mouseButton must be 0 to 2 (the *_BUTTON constants); any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isPressingButton(int mouseButton) {
        return _OutputStatus.Buttons[mouseButton].Pressing;
    }
    public static boolean justPressedButton(int mouseButton) {
        return _OutputStatus.Buttons[mouseButton].JustPressed;
    }
    public static boolean justReleasedButton(int mouseButton) {
        return _OutputStatus.Buttons[mouseButton].JustReleased;
    }
    public static boolean hasPointerCapture() {
        return _OutputStatus.HasPointerCapture;
    }
    public static float getMouseX() { // MotionEvent.getX(), or the summed deltas while the pointer is captured
        return _OutputStatus.X;
    }
    public static float getMouseY() { // MotionEvent.getY(), or the summed deltas while the pointer is captured
        return _OutputStatus.Y;
    }
    public static float getMouseDeltaX() { // change in position since the previous Unity frame
        return _OutputStatus.DeltaX;
    }
    /**
     * Change in Y since the previous Unity frame.
     */
    public static float getMouseDeltaY() {
        return _OutputStatus.DeltaY;
    }
    public static float getScrollHorizontal() { // horizontal scroll for scrollbar
        return _OutputStatus.ScrollH;
    }
    public static float getScrollVertical() { // vertical scroll for scrollbar
        return _OutputStatus.ScrollV;
    }
    public static float getDeltaScrollHorizontal() { // delta scroll changed
        return _OutputStatus.DeltaScrollH;
    }
    public static float getDeltaScrollVertical() { // delta scroll changed
        return _OutputStatus.DeltaScrollV;
    }
    /**
     * Each of these pass-through methods does nothing when no main activity is set.
     */
    public static void unregisterCapturedPointerListener() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.unregisterCapturedPointerListener();
    }
    public static void registerCapturedPointerListener() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.registerCapturedPointerListener();
    }
    public static void unregisterGenericMotionEventListener() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.unregisterGenericMotionEventListener();
    }
    public static void registerGenericMotionEventListener() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.registerGenericMotionEventListener();
    }
    public static void requestPointerCapture() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.requestPointerCapture();
    }
    public static void releasePointerCapture() {
        FFMainActivity activity = FFAPI.MainActivity;
        if(activity == null) return;
        activity.releasePointerCapture();
    }
}

/*
 * Coordinates the Android audio mode and headset routing for a channel session. Joining registers
 * a broadcast receiver and, on API 23+, a device callback. Enabling the microphone switches to
 * MODE_IN_COMMUNICATION and hands the call route to the first router in the list that can take it.
 * Router callbacks, broadcasts and device events each carry the routingVersion captured at join,
 * so events from an earlier session are dropped. currentRoute names the single router that owns
 * the route; when that router is released or fails, speakerphone returns to speakerphoneDefault
 * and the communication device is cleared. Microphone changes can be queued on a dedicated handler
 * thread, where a sequence counter discards superseded requests, and leaving restores MODE_NORMAL
 * and unregisters everything.
 */
package audio.route;

import audio.bluetooth.BluetoothAudioRouter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.Collections;

import com.zalsabex.sdk.helper.Logger;

import audio.wired.WiredRouteController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work arrives on several threads. Router and device callbacks arrive through mainHandler,
 * broadcasts arrive on the main thread, and queued microphone updates run on routeThread. Only
 * applyMicrophoneState, releaseRouteIfCurrent and activateRoute synchronize on this instance; the
 * rest of the shared state relies on volatile fields.
 */
public class AudioRouteManager {
    private static final String TAG = "d";
    /**
     * Read-only list whose order is a priority. findAvailableRoute, findMatchingRoute and the
     * broadcast fallback all stop at the first router that accepts, so earlier entries win ties.
     */
    private final List<AudioRouter> routes;
    private final Context context;
    private final AudioManager audioManager;
    private final HandlerThread routeThread;
    private final Handler routeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every updateMicrophoneRoute call and by advanceMicrophoneSeq. A queued update
     * runs only while its own number is still the latest value here.
     */
    private final AtomicInteger microphoneSeq = new AtomicInteger(0);

    private volatile boolean channelJoined = false;
    private volatile boolean microphoneEnabled = false;
    /**
     * Speakerphone state restored whenever no headset route holds the call. Each join sets it back
     * to true.
     */
    private volatile boolean speakerphoneDefault = true;
    /**
     * Mode this class last applied, kept separately from AudioManager.getMode().
     * applyCommunicationMode and matchesRouteState compare against this value, so a platform that
     * reports a different mode does not cause repeated setMode calls.
     */
    private volatile int communicationMode = AudioManager.MODE_NORMAL;
    /**
     * Session counter bumped on join and on leave. Example: a join makes it 1 and the receiver
     * captures 1; leaving makes it 2, so a late broadcast tagged 1 fails isCurrentVersion.
     */
    private volatile int routingVersion = 0;

    /**
     * True only while at least one router was told to startMonitoring in the current session.
     */
    private volatile boolean monitoringRoutes = false;
    /**
     * Router that owns the route. It is assigned before activate() runs, so it may name a router
     * that is still waiting, and getActiveRoute clears it once that router is neither active nor
     * waiting.
     */
    private volatile AudioRouter currentRoute;
    /**
     * Both registrations are non-null only between a join and the following leave, and
     * onChannelLeft nulls them after unregistering.
     */
    private BroadcastReceiver receiver;
    private AudioDeviceCallback deviceCallback;
    private Runnable headsetRouteCallback;
    /**
     * Shared by every default router. Each handler first drops events whose version does not match
     * the current session, and then drops events from a router that is not the current owner.
     */
    private final AudioRouter.RouteListener routeListener = new AudioRouter.RouteListener() {
        @Override
        public void onRouteSetupFailed(AudioRouter controller, int version) {
            if (!isCurrentVersion(version)) {
                Logger.forTag(TAG).debug("Ignore route setup failure for stale routing version");
                return;
            }
            // When no route is current yet, the failure still reaches releaseRouteIfCurrent, which
            // treats it as a pending router giving up.
            if (currentRoute != null && currentRoute != controller) {
                Logger.forTag(TAG).debug(
                    "Ignore route setup failure from non-current controller: %s",
                    controller.getClass().getSimpleName()
                );
                return;
            }
            releaseRouteIfCurrent(controller, "routeSetupFailed", version);
        }

        @Override
        public void onRouteLost(AudioRouter controller, String reason, int version) {
            if (!isCurrentVersion(version)) {
                Logger.forTag(TAG).debug("Ignore route lost for stale routing version: %s", reason);
                return;
            }
            // With the microphone off, releaseMediaRoute has already dropped the route, so a loss
            // report has nothing left to release.
            if (!microphoneEnabled) {
                Logger.forTag(TAG).debug("[Route] ignore route lost while microphone disabled: %s", reason);
                return;
            }
            if (currentRoute != null && currentRoute != controller) {
                Logger.forTag(TAG).debug(
                    "Ignore lost route from non-current controller: %s, reason=%s",
                    controller.getClass().getSimpleName(),
                    reason
                );
                return;
            }
            releaseRouteIfCurrent(controller, reason, version);
        }

        @Override
        public void onRouteStatus(AudioRouter controller, String reason, int version) {
            if (!isCurrentVersion(version)) {
                Logger.forTag(TAG).debug("Ignore route status for stale routing version: %s", reason);
                return;
            }
            // hasOtherActiveRoute goes through getActiveRoute, which may clear a stale
            // currentRoute as a side effect before this comparison is made.
            if (hasOtherActiveRoute(controller)) {
                Logger.forTag(TAG).debug(
                    "Ignore route status from non-current controller: %s, reason=%s",
                    controller.getClass().getSimpleName(),
                    reason
                );
                return;
            }
            if (!microphoneEnabled) {
                Logger.forTag(TAG).debug("[Route] ignore route status while microphone disabled: %s", reason);
                return;
            }
            // A status report only tells listeners to re-read the route; it changes no routing
            // state.
            notifyHeadsetRouteIfCurrent(reason, version);
        }

        @Override
        public void onRouteReady(AudioRouter controller, String reason, int version) {
            if (!isCurrentVersion(version)) {
                Logger.forTag(TAG).debug("Ignore route ready for stale routing version: %s", reason);
                return;
            }
            // A ready router cannot take over from another router that is still active or waiting.
            // It is accepted only when it already owns the route or when no route is live.
            if (hasOtherActiveRoute(controller)) {
                Logger.forTag(TAG).debug(
                    "Ignore ready route from non-current controller: %s, reason=%s",
                    controller.getClass().getSimpleName(),
                    reason
                );
                return;
            }
            activateRoute(controller, reason, version);
        }
    };

    /**
     * Wired comes before Bluetooth, so a wired headset wins when both report available. Both
     * routers get mainHandler and routeListener, which means their callbacks land on the main
     * thread.
     */
    private List<AudioRouter> createDefaultRoutes() {
        List<AudioRouter> routes = new ArrayList<>();
        routes.add(new WiredRouteController(audioManager, mainHandler, routeListener));
        routes.add(new BluetoothAudioRouter(context, audioManager, mainHandler, routeListener));
        return Collections.unmodifiableList(routes);
    }

    public AudioRouteManager(Context context) {
        this(context, null);
    }

    /**
     * A non-null routers list is copied into an unmodifiable list, and null selects the defaults.
     * The application context is stored so that registering the receiver does not depend on the
     * caller's lifetime.
     */
    AudioRouteManager(Context context, List routes) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Daemon thread started here, which serves only the tasks posted by updateMicrophoneRoute.
        routeThread = new HandlerThread("VodkaAudioRoute");
        routeThread.setDaemon(true);
        routeThread.start();
        routeHandler = new Handler(routeThread.getLooper());
        if (routes == null) {
            this.routes = createDefaultRoutes();
        } else {
            this.routes = Collections.unmodifiableList(new ArrayList(routes));
        }
    }

    /**
     * Applying the mode before routing starts means the session begins in MODE_NORMAL, because the
     * microphone flag was just cleared. startChannelRouting returns early if the channel is
     * already joined, so a repeated join only resets the flags and the mode.
     */
    public void onChannelJoined(VodkaNetConfigs netConfigs) {
        // Joining always starts with the microphone off and the speakerphone as default.
        microphoneEnabled = false;
        speakerphoneDefault = true;
        Logger.forTag(TAG).info("[Route] onChannelJoined: mic=%s, speakerOn=%s", microphoneEnabled, speakerphoneDefault);

        applyCommunicationMode();

        startChannelRouting();
    }

    public void onChannelLeft() {
        // The sequence is bumped first so that microphone updates still queued on routeThread are
        // discarded instead of re-enabling the microphone after the leave.
        advanceMicrophoneSeq();
        microphoneEnabled = false;
        applyCommunicationMode();

        // Mode and microphone cleanup above run even when no channel is joined. The rest of the
        // teardown needs a prior join.
        if (!channelJoined) {
            return;
        }
        channelJoined = false;
        // The version is bumped before teardown, so any router, receiver or device event that
        // arrives during or after it fails isCurrentVersion.
        advanceRoutingVersion();
        Logger.forTag(TAG).debug("AudioManager onChannelLeft");

        // Resets the routers, clears the communication device, turns the speaker off and returns
        // to MODE_NORMAL, all while routers may still be monitoring.
        restoreIdleRoute();

        // Drops activate and release lambdas already posted through this Handler instance,
        // including posts the routers made with the same handler.
        mainHandler.removeCallbacksAndMessages(null);
        for (AudioRouter controller : routes) {
            controller.stopMonitoring();
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (deviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
                deviceCallback = null;
            }
        }

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        // Cleared last so that restoreIdleRoute and the routers' stopMonitoring ran while the old
        // owner was still recorded.
        currentRoute = null;
        monitoringRoutes = false;
    }

    /**
     * The early return needs both an unchanged flag and matchesRouteState, so calling again with
     * the same value repairs drift. Example: true is requested while the flag is already true but
     * communicationMode is MODE_NORMAL; the state does not match, so the mode and route are
     * applied again.
     */
    public synchronized void applyMicrophoneState(boolean microphoneEnabled) {
        if (this.microphoneEnabled == microphoneEnabled && matchesRouteState(microphoneEnabled)) {
            Logger.forTag(TAG).info("[AudioMode] applyMicrophoneAudioRouteState unchanged: %s", microphoneEnabled);
            return;
        }

        Logger.forTag(TAG).info("[AudioMode] applyMicrophoneAudioRouteState: %s -> %s", this.microphoneEnabled, microphoneEnabled);
        this.microphoneEnabled = microphoneEnabled;

        // When enabling, the communication mode is set before any headset route is set up. Route
        // setup happens only inside a joined channel.
        if (microphoneEnabled) {
            applyCommunicationMode();
            if (channelJoined) {
                setupCommunicationRoute();
            }
            return;
        }

        // When disabling, the headset route is released and monitoring stopped first. A headset
        // communication device is then cleared, and the mode is applied last, which restores
        // MODE_NORMAL.
        if (channelJoined) {
            releaseMediaRoute("microphoneDisabled");
        }
        clearHeadsetCommunicationDevice("microphoneDisabled");
        applyCommunicationMode();
    }

    /**
     * Returns a two-element array of type and detail. On API 31+ the communication device decides
     * when it maps to a known type; otherwise describeRoute falls back to speaker, then SCO, then
     * wired.
     */
    public String[] describeCurrentRoute() {
        String[] route = currentRouteInfo();
        AudioRouter activeRoute = getActiveRoute();
        return describeRoute(
            route[0],
            route[1],
            isSpeakerphoneOn(),
            isBluetoothScoActive(activeRoute),
            resolveWiredDetail(activeRoute)
        );
    }

    public void setHeadsetRouteCallback(Runnable callback) {
        headsetRouteCallback = callback;
    }

    /**
     * Below API 23 this uses the legacy A2DP query. Newer levels scan the output devices for an
     * A2DP entry. Any exception yields false.
     */
    public boolean hasBluetoothOutput() {
        if (audioManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            try {
                return audioManager.isBluetoothA2dpOn();
            } catch (Exception e) {
                Logger.forTag(TAG).error(e, "Failed to query legacy Bluetooth output state");
                return false;
            }
        }

        try {
            AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                if (device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query Bluetooth output devices");
        }
        return false;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    /**
     * Any router that is available, active or waiting counts. restoreSpeakerphoneRoute uses this
     * to avoid forcing the speaker while a headset can still take the call.
     */
    public boolean hasActiveOrAvailableRoute() {
        if (getActiveRoute() != null) {
            return true;
        }
        for (AudioRouter controller : routes) {
            if (controller.isAvailable() || controller.isActive() || controller.isWaiting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sequence number is taken on the caller's thread, and the work runs later on routeThread.
     * Example: calls A (seq 5) and B (seq 6) queued back to back; when A runs, the counter is 6,
     * so only B applies.
     */
    public void updateMicrophoneRoute(boolean microphoneEnabled, String reason, Runnable pre, Runnable post) {
        int seq = microphoneSeq.incrementAndGet();
        routeHandler.post(() -> {
            if (!isCurrentRequest(seq)) {
                Logger.forTag(TAG).debug("Ignore stale microphone route update: enabled=%s, reason=%s", microphoneEnabled, reason);
                return;
            }

            runMicrophoneRouteTask(pre, "before", microphoneEnabled, reason);

            // Checked a second time because the pre task may run long or may itself advance the
            // sequence. The post task runs even if a newer request arrives after
            // applyMicrophoneState.
            if (!isCurrentRequest(seq)) {
                Logger.forTag(TAG).debug("Ignore stale microphone route update after before task: enabled=%s, reason=%s", microphoneEnabled, reason);
                return;
            }

            applyMicrophoneState(microphoneEnabled);
            runMicrophoneRouteTask(post, "after", microphoneEnabled, reason);
        });
    }

    /**
     * Changes only the flag: the mode and route are left as they are and the sequence is not
     * bumped. A later applyMicrophoneState with the same value then proceeds only if
     * matchesRouteState finds a mismatch.
     */
    public void setMicrophoneEnabledFlag(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    public void advanceMicrophoneSeq() {
        microphoneSeq.incrementAndGet();
    }

    /**
     * A RuntimeException from the task is logged instead of thrown, so applyMicrophoneState and
     * the post task still run. Other throwables are not caught.
     */
    private void runMicrophoneRouteTask(Runnable task, String timing, boolean microphoneEnabled, String reason) {
        if (task == null) {
            return;
        }
        try {
            task.run();
        } catch (RuntimeException exception) {
            Logger.forTag(TAG).error(
                exception,
                "Failed to run %s microphone route task: enabled=%s, reason=%s",
                timing,
                microphoneEnabled,
                reason
            );
        }
    }

    private void advanceRoutingVersion() {
        routingVersion++;
    }

    // Callbacks carry the routing version they were created for; stale ones are ignored.
    private boolean isCurrentVersion(int version) {
        // This is false whenever no channel is joined, even when the numbers match, so nothing is
        // routed between a leave and the next join.
        return channelJoined && version == routingVersion;
    }

    private boolean isCurrentRequest(int seq) {
        return seq == microphoneSeq.get();
    }

    /**
     * The guard makes a repeated join a no-op. The version is captured once and built into both
     * the receiver and the device callback.
     */
    private void startChannelRouting() {
        if (channelJoined) {
            return;
        }
        channelJoined = true;
        advanceRoutingVersion();
        int version = routingVersion;
        Logger.forTag(TAG).debug("AudioManager onChannelJoined");

        // Register broadcast receivers
        IntentFilter intentFilter = new IntentFilter();
        // Each router adds its own actions to one shared filter, so a single receiver serves all
        // routers.
        for (AudioRouter controller : routes) {
            controller.registerIntents(intentFilter);
        }
        receiver = createAudioReceiver(version);
        context.registerReceiver(receiver, intentFilter);

        // Setup device callback
        if (Build.VERSION.SDK_INT >= 23) {
            // Device events are delivered on mainHandler, which puts them on the same thread as
            // router callbacks.
            deviceCallback = createDeviceCallback(version);
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        }

        // When reached from onChannelJoined, the flag was just cleared, so the headset route is
        // normally set up later by applyMicrophoneState.
        if (microphoneEnabled) {
            setupCommunicationRoute();
        }
    }

    /**
     * Monitoring starts before the initial selection so that routers already report status while
     * the first route is chosen.
     */
    private void setupCommunicationRoute() {
        if (!hasAvailableRoute()) {
            Logger.forTag(TAG).debug("[Route] skip communication headset route setup: no headset device");
            return;
        }

        startRouteMonitoring();
        setupInitialHeadsetRoute();
    }

    /**
     * If no router qualifies, monitoringRoutes stays false so that a later setup tries again.
     */
    private void startRouteMonitoring() {
        if (monitoringRoutes) {
            return;
        }

        // All routers started here share this session's version, which their later callbacks echo
        // back.
        int version = routingVersion;
        boolean started = false;
        for (AudioRouter controller : routes) {
            // Only monitor controllers that have a headset route to offer.
            if (!isRouteAvailable(controller)) {
                continue;
            }
            controller.startMonitoring(version);
            started = true;
        }
        monitoringRoutes = started;
        if (!started) {
            Logger.forTag(TAG).debug("[Route] skip communication route monitoring: no headset device");
        }
    }

    private void notifyHeadsetRouteIfCurrent(String reason, int version) {
        if (!isCurrentVersion(version)) {
            Logger.forTag(TAG).debug("Ignore headset route notification for stale routing version: %s", reason);
            return;
        }
        notifyHeadsetRouteChanged(reason);
    }

    /**
     * A held route or active monitoring already counts as available; the routers are queried only
     * when neither is true.
     */
    private boolean hasAvailableRoute() {
        if (currentRoute != null || monitoringRoutes) {
            return true;
        }

        for (AudioRouter controller : routes) {
            if (isRouteAvailable(controller)) {
                return true;
            }
        }
        return false;
    }

    private AudioDeviceCallback createDeviceCallback(int version) {
        return new RouteDeviceCallback(this, version);
    }

    /**
     * currentRoute is set before activate() so that callbacks fired during activation see this
     * router as the owner. A different previous owner is released first.
     */
    private void routeToController(AudioRouter handled, int version) {
        if (!isCurrentVersion(version)) {
            Logger.forTag(TAG).debug("Ignore routeToController for stale routing version");
            return;
        }
        if (!microphoneEnabled) {
            Logger.forTag(TAG).debug("Ignore routeToController while microphone is disabled");
            return;
        }
        AudioRouter previousRoute = currentRoute;
        if (previousRoute != null && previousRoute != handled) {
            Logger.forTag(TAG).info(
                "[Route] handoff: previous=%s, selected=%s, version=%d",
                describeController(previousRoute),
                describeController(handled),
                version
            );
            previousRoute.releaseRoute(version);
        }
        currentRoute = handled;
        if (!handled.activate(version)) {
            Logger.forTag(TAG).info("[Route] activation failed: controller=%s, version=%d", describeController(handled), version);
            // A callback fired during activate() may already have replaced the owner, so the field
            // is cleared only if it still names this router. The failed router is released anyway
            // and the speaker route restored.
            if (currentRoute == handled) {
                currentRoute = null;
            }
            handled.releaseRoute(version);
            restoreRouteAfterHeadset();
        }
    }

    /**
     * Returns the first router that reports available, in list order; with the defaults that is
     * wired before Bluetooth.
     */
    private AudioRouter findAvailableRoute() {
        for (AudioRouter controller : routes) {
            if (controller.isAvailable()) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Returns null while a route is live, so a newly plugged device never takes over an active or
     * waiting route. Otherwise it returns the first router that recognises one of the added
     * devices.
     */
    private AudioRouter findMatchingRoute(AudioDeviceInfo[] addedDevices) {
        if (getActiveRoute() != null) {
            return null;
        }
        for (AudioRouter controller : routes) {
            if (controller.matchesDevices(addedDevices)) {
                return controller;
            }
        }
        return null;
    }

    /**
     * A current owner receives every intent exclusively. Without an owner, the intent goes to each
     * router in order until one returns true.
     */
    private BroadcastReceiver createAudioReceiver(int version) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!isCurrentVersion(version)) {
                    Logger.forTag(TAG).debug("Ignore audio receiver for stale routing version: %s", intent.getAction());
                    return;
                }
                if (!microphoneEnabled) {
                    Logger.forTag(TAG).debug("[Route] ignore media-mode audio receiver: %s", intent.getAction());
                    return;
                }
                AudioRouter handled = currentRoute;
                if (handled != null) {
                    handled.handleIntent(ctx, intent, version);
                    return;
                }

                for (AudioRouter controller : routes) {
                    if (controller.handleIntent(ctx, intent, version)) {
                        return;
                    }
                }
            }
        };
    }

    /**
     * Has three outcomes: route now, wait for a router, or do nothing. Listeners are notified in
     * every case so they re-read the state.
     */
    private void setupInitialHeadsetRoute() {
        if (!microphoneEnabled) {
            Logger.forTag(TAG).debug("[Route] skip headset route setup while microphone is disabled");
            return;
        }
        int version = routingVersion;
        AudioRouter available = findAvailableRoute();
        if (available != null) {
            Logger.forTag(TAG).info("[Route] initial headset playback route: controller=%s, version=%d", describeController(available), version);
            routeToController(available, version);
        } else if (anyRouteWaiting()) {
            Logger.forTag(TAG).info("[Route] initial headset playback route waiting: version=%d", version);
        } else {
            Logger.forTag(TAG).info("[Route] initial headset playback route unavailable: version=%d", version);
        }
        notifyHeadsetRouteIfCurrent("headsetPlaybackRouteSetup", version);
    }

    /**
     * Synchronized with activateRoute so that a release cannot interleave with an activation.
     */
    private synchronized void releaseRouteIfCurrent(AudioRouter controller, String reason, int version) {
        if (!isCurrentVersion(version)) {
            Logger.forTag(TAG).debug("Ignore route release for stale routing version: %s", reason);
            return;
        }
        if (currentRoute != controller) {
            // When no owner exists and the microphone is on, the reporting router was still
            // pending. The speaker route is restored and listeners told, without releasing
            // anything.
            if (currentRoute == null && microphoneEnabled) {
                Logger.forTag(TAG).info(
                    "[Route] pending route gave up before activation: controller=%s, reason=%s, version=%d",
                    describeController(controller),
                    reason,
                    version
                );
                restoreRouteAfterHeadset();
                notifyHeadsetRouteChanged(reason);
                return;
            }
            Logger.forTag(TAG).debug(
                "Ignore route release from non-current controller: %s, reason=%s",
                controller.getClass().getSimpleName(),
                reason
            );
            return;
        }
        // Releases with the caller's version, then clears ownership before restoring the speaker
        // and the communication device.
        controller.releaseRoute(version);
        currentRoute = null;
        Logger.forTag(TAG).info("[Route] release current route: controller=%s, reason=%s, version=%d", describeController(controller), reason, version);
        restoreRouteAfterHeadset();
        notifyHeadsetRouteChanged(reason);
    }

    /**
     * Has a side effect: a current router that is neither active nor waiting is dropped here.
     * Every caller therefore sees ownership pruned.
     */
    private AudioRouter getActiveRoute() {
        AudioRouter handled = currentRoute;
        if (handled == null) {
            return null;
        }
        if (isRouteReady(handled)) {
            return handled;
        }
        currentRoute = null;
        return null;
    }

    private boolean isRouteReady(AudioRouter controller) {
        return controller.isActive() || controller.isWaiting();
    }

    /**
     * The Bluetooth router also counts when an A2DP output exists, even if the router itself
     * reports nothing available, so monitoring can begin for it.
     */
    private boolean isRouteAvailable(AudioRouter controller) {
        return controller.isAvailable()
            || controller.isActive()
            || controller.isWaiting()
            || (controller instanceof BluetoothAudioRouter && hasBluetoothOutput());
    }

    private boolean anyRouteWaiting() {
        for (AudioRouter controller : routes) {
            if (controller.isWaiting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter is the snapshot taken by applyCommunicationMode; restoreSpeakerphoneRoute
     * checks the live flag again.
     */
    private void restoreSpeakerphoneIfNeeded(boolean microphoneEnabled) {
        if (!microphoneEnabled) {
            return;
        }
        restoreSpeakerphoneRoute("immediate");
    }

    private void restoreSpeakerphoneRoute(String reason) {
        if (!microphoneEnabled) {
            return;
        }
        // setSpeakerphoneOn() is deferred while any route is still waiting.
        if (audioManager == null || hasActiveOrAvailableRoute()) {
            return;
        }
        // A connected A2DP output means the speaker is left alone so a Bluetooth headset route can
        // still take the call.
        if (hasBluetoothOutput()) {
            Logger.forTag(TAG).info("[AudioMode] skip restoreSpeakerphoneRoute(%s): BT media output present, defer to headset route", reason);
            return;
        }
        try {
            // Sets speakerphoneDefault rather than forcing the speaker on.
            audioManager.setSpeakerphoneOn(speakerphoneDefault);
            Logger.forTag(TAG).debug(
                "[AudioMode] restoreSpeakerphoneRoute(%s): speakerOn=%s, mode=%d",
                reason,
                speakerphoneDefault,
                audioManager.getMode()
            );
        } catch (RuntimeException e) {
            Logger.forTag(TAG).error(e, "Failed to restore speakerphone route for communication mode");
        }
    }

    /**
     * Reads the speaker state first, so a matching state causes no platform call and only changes
     * are logged at info level.
     */
    private void setSpeakerphone(boolean speakerphoneOn, String reason) {
        if (audioManager == null) {
            return;
        }
        try {
            if (audioManager.isSpeakerphoneOn() == speakerphoneOn) {
                Logger.forTag(TAG).debug("[Route] speakerphone unchanged: enabled=%s, reason=%s", speakerphoneOn, reason);
                return;
            }
            audioManager.setSpeakerphoneOn(speakerphoneOn);
            Logger.forTag(TAG).info("[Route] speakerphone: enabled=%s, reason=%s", speakerphoneOn, reason);
        } catch (RuntimeException e) {
            Logger.forTag(TAG).error(e, "Failed to set speakerphone route: %s", reason);
        }
    }

    /**
     * Communication devices exist only from API 31, so older levels do nothing. When no device is
     * set, the clear call is skipped.
     */
    private void clearCommunicationDevice(String reason) {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        try {
            if (audioManager.getCommunicationDevice() == null) {
                Logger.forTag(TAG).debug("Communication device unchanged: none, reason=%s", reason);
                return;
            }
            audioManager.clearCommunicationDevice();
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to clear communication device: %s", reason);
        }
    }

    /**
     * Runs in a fixed order: the routers are reset, the communication device cleared, and the
     * speaker forced off regardless of speakerphoneDefault.
     */
    private void restoreIdleRoute() {
        if (audioManager == null) {
            return;
        }
        for (AudioRouter controller : routes) {
            controller.reset();
        }
        clearCommunicationDevice("idle route restore");
        try {
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to disable speakerphone");
        }
        try {
            int mode = getAudioMode();
            // setMode runs if either the tracked or the platform mode is not normal. A failed
            // query returns Integer.MIN_VALUE, which also differs from MODE_NORMAL and so triggers
            // the reset.
            if (communicationMode != AudioManager.MODE_NORMAL || mode != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                communicationMode = AudioManager.MODE_NORMAL;
            }
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to restore audio mode");
        }
    }

    private void applyCommunicationMode() {
        // The flag is read once so the whole method works with a single value even if another
        // thread changes it.
        boolean microphoneEnabled = this.microphoneEnabled;
        if (audioManager == null) {
            return;
        }

        int desiredMode = communicationModeFor(microphoneEnabled);
        int currentVendorMode = communicationMode;
        int platformMode = getAudioMode();
        // setMode is called only when the tracked mode differs. A platform mode changed elsewhere
        // is not corrected here; it is only reported by the warning below.
        if (currentVendorMode != desiredMode) {
            Logger.forTag(TAG).info(
                "[AudioMode] setCommunicationMode: %d -> %d (requestedComm=%s, speakerOn=%s, platformPrev=%d)",
                currentVendorMode,
                desiredMode,
                microphoneEnabled,
                audioManager.isSpeakerphoneOn(),
                platformMode
            );
            audioManager.setMode(desiredMode);
            communicationMode = desiredMode;
        } else {
            Logger.forTag(TAG).debug(
                "[AudioMode] setCommunicationMode noop: mode=%d (requestedComm=%s, platformPrev=%d)",
                desiredMode,
                microphoneEnabled,
                platformMode
            );
        }
        int platformModeAfter = getAudioMode();
        if (platformModeAfter != desiredMode) {
            Logger.forTag(TAG).warn(
                "[AudioMode] setCommunicationMode platform mismatch: expected=%d, platform=%d (vendor may report stale mode)",
                desiredMode, platformModeAfter
            );
        }
        // The speaker is restored only after the mode change, and only when the microphone was on.
        restoreSpeakerphoneIfNeeded(microphoneEnabled);
    }

    private int communicationModeFor(boolean microphoneEnabled) {
        return microphoneEnabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
    }

    private int getAudioMode() {
        try {
            return audioManager.getMode();
        } catch (RuntimeException e) {
            Logger.forTag(TAG).error(e, "Failed to query audio mode");
            // Integer.MIN_VALUE matches no audio mode constant, so callers treat a failed query as
            // an unexpected mode.
            return Integer.MIN_VALUE;
        }
    }

    private boolean isBluetoothScoOnSafe() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isBluetoothScoOn();
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query Bluetooth SCO state");
            return false;
        }
    }

    /**
     * SCO is reported only when the live route belongs to the Bluetooth router, so an SCO link
     * held by other code does not change the description.
     */
    private boolean isBluetoothScoActive(AudioRouter controller) {
        return controller instanceof BluetoothAudioRouter
            && isBluetoothScoOnSafe();
    }

    /**
     * When the owner is the wired router but no wired device is enumerated, the description still
     * reports "wired_headset".
     */
    private String resolveWiredDetail(AudioRouter activeRoute) {
        if (!(activeRoute instanceof WiredRouteController)) {
            return null;
        }
        String detail = wiredRouteDetail();
        return detail != null ? detail : "wired_headset";
    }

    /**
     * Below API 23 or without an AudioManager this falls back to the legacy wired query. Otherwise
     * the first enumerated device that maps to the "wired" category wins; a USB headset, for
     * example, yields "usb_headset".
     */
    private String wiredRouteDetail() {
        if (audioManager == null || Build.VERSION.SDK_INT < 23) {
            return isWiredHeadsetConnected() ? "wired_headset" : null;
        }
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                String[] route = routeInfoForType(device.getType());
                if ("wired".equals(route[0])) {
                    return route[1];
                }
            }
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query connected wired route detail");
        }
        return null;
    }

    private boolean isWiredHeadsetConnected() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isWiredHeadsetOn();
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query wired headset state");
            return false;
        }
    }

    private boolean isSpeakerphoneOn() {
        if (audioManager == null) {
            return false;
        }
        try {
            return audioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query speakerphone state");
            return false;
        }
    }

    /**
     * Without an AudioManager there is nothing to apply, so this reports a match. With the
     * microphone on, the mode must match and some route must exist. With it off, the communication
     * device must be absent or the speaker; a wired headset still selected, for example, makes
     * this false.
     */
    private boolean matchesRouteState(boolean microphoneEnabled) {
        if (audioManager == null) {
            return true;
        }
        if (communicationMode != communicationModeFor(microphoneEnabled)) {
            return false;
        }
        return microphoneEnabled ? hasActiveRoute() : isSpeakerOrNoCommunicationDevice();
    }

    private String describeController(AudioRouter controller) {
        return controller == null ? "none" : controller.getClass().getSimpleName();
    }

    /**
     * False when no route is live or when the live route is the given router itself.
     */
    private boolean hasOtherActiveRoute(AudioRouter controller) {
        AudioRouter handled = getActiveRoute();
        return handled != null && handled != controller;
    }

    /**
     * Returns early when there is neither an owner nor active monitoring, so a repeated disable
     * costs nothing.
     */
    private void releaseMediaRoute(String reason) {
        if (currentRoute == null && !monitoringRoutes) {
            return;
        }
        releaseCurrentRoute(reason);
        stopRouteMonitoring();
    }

    private void releaseCurrentRoute(String reason) {
        AudioRouter controller = currentRoute;
        if (controller == null) {
            return;
        }
        // Uses the current routingVersion, because this path starts from the caller and not from a
        // tagged callback.
        controller.releaseRoute(routingVersion);
        currentRoute = null;
        Logger.forTag(TAG).info("[Route] release current route for media mode: controller=%s, reason=%s", describeController(controller), reason);
    }

    /**
     * Every router is stopped, including those that were never started, so the flag can be cleared
     * without tracking which ones ran.
     */
    private void stopRouteMonitoring() {
        for (AudioRouter controller : routes) {
            controller.stopMonitoring();
        }
        monitoringRoutes = false;
    }

    /**
     * Synchronized with releaseRouteIfCurrent. The router must still be available or waiting when
     * the posted work runs, because a device can disappear between the event and this call.
     */
    private synchronized void activateRoute(AudioRouter controller, String reason, int version) {
        if (!isCurrentVersion(version)) {
            Logger.forTag(TAG).debug("Ignore route activation for stale routing version: %s", reason);
            return;
        }
        if (!microphoneEnabled) {
            Logger.forTag(TAG).debug("[Route] ignore route activation while microphone disabled: %s", reason);
            return;
        }
        if (!controller.isAvailable() && !controller.isWaiting()) {
            Logger.forTag(TAG).debug(
                "Ignore route activation because controller is unavailable: %s, reason=%s",
                controller.getClass().getSimpleName(),
                reason
            );
            return;
        }
        Logger.forTag(TAG).info(
            "[Route] activate requested: controller=%s, reason=%s, version=%d, available=%s, waiting=%s",
            describeController(controller),
            reason,
            version,
            controller.isAvailable(),
            controller.isWaiting()
        );
        routeToController(controller, version);
        // The log records whether this router still owns the route after routeToController, which
        // is false after a failed activation.
        Logger.forTag(TAG).info("[Route] activate result: controller=%s, reason=%s, active=%s", describeController(controller), reason, currentRoute == controller);
        notifyHeadsetRouteIfCurrent(reason, version);
    }

    /**
     * Exceptions from the listener are caught so they cannot escape into router or device
     * callbacks.
     */
    private void notifyHeadsetRouteChanged(String reason) {
        if (headsetRouteCallback == null) {
            return;
        }
        try {
            Logger.forTag(TAG).info(
                "[Route] notify headset route changed: reason=%s, current=%s, mic=%s, speakerOn=%s",
                reason,
                describeController(currentRoute),
                microphoneEnabled,
                isSpeakerphoneOn()
            );
            headsetRouteCallback.run();
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to notify headset route changed: %s", reason);
        }
    }

    /**
     * Runs after every headset loss. It clears the communication device first, then applies
     * speakerphoneDefault.
     */
    private void restoreRouteAfterHeadset() {
        if (audioManager == null) {
            return;
        }
        Logger.forTag(TAG).debug("Restore route after headset: speakerphoneOn=%s", speakerphoneDefault);
        clearCommunicationDevice("headset route restore");
        setSpeakerphone(speakerphoneDefault, "headset route restore");
    }

    /**
     * Only headset-type devices are cleared, so a speaker or earpiece selection survives a
     * microphone disable.
     */
    private void clearHeadsetCommunicationDevice(String reason) {
        if (!isHeadsetDevice(currentCommunicationDevice())) {
            return;
        }
        clearCommunicationDevice(reason);
    }

    /**
     * Returns null below API 31 or when the query fails, which callers read as "no communication
     * device".
     */
    private AudioDeviceInfo currentCommunicationDevice() {
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        try {
            return audioManager.getCommunicationDevice();
        } catch (RuntimeException e) {
            Logger.forTag(TAG).error(e, "Failed to query communication device");
            return null;
        }
    }

    private boolean isSpeakerOrNoCommunicationDevice() {
        AudioDeviceInfo device = currentCommunicationDevice();
        return device == null || isSpeakerDevice(device);
    }

    /**
     * Speakerphone counts as a route, so an enabled microphone on the speaker already matches the
     * desired state.
     */
    private boolean hasActiveRoute() {
        return currentRoute != null || anyRouteWaiting() || isSpeakerphoneOn();
    }

    /**
     * Returns the unknown pair below API 31, without an AudioManager, when no device is set, or
     * when the query fails.
     */
    private String[] currentRouteInfo() {
        if (audioManager == null || Build.VERSION.SDK_INT < 31) {
            return unknownRouteInfo();
        }
        try {
            AudioDeviceInfo device = audioManager.getCommunicationDevice();
            return device == null ? unknownRouteInfo() : routeInfoForType(device.getType());
        } catch (Exception e) {
            Logger.forTag(TAG).error(e, "Failed to query current audio route info");
            return unknownRouteInfo();
        }
    }

    /**
     * Precedence runs from a known reported type, to speaker, to SCO, to a non-empty wired detail.
     * Example: ("unknown","unknown", false, true, null) gives {"bluetooth","bluetooth_sco"}.
     */
    static String[] describeRoute(
        String type,
        String detail,
        boolean speakerOn,
        boolean bluetoothScoActive,
        String wiredDetail
    ) {
        if (!isUnknownRoute(type, detail)) {
            return makeRouteInfo(type, detail);
        }
        if (speakerOn) {
            return makeRouteInfo("speaker", "speaker");
        }
        if (bluetoothScoActive) {
            return makeRouteInfo("bluetooth", "bluetooth_sco");
        }
        if (wiredDetail != null && !wiredDetail.isEmpty()) {
            return makeRouteInfo("wired", wiredDetail);
        }
        return unknownRouteInfo();
    }

    /**
     * Any type not listed here returns the unknown pair.
     */
    static String[] routeInfoForType(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return makeRouteInfo("earpiece", "earpiece");
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return makeRouteInfo("speaker", "speaker");
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return makeRouteInfo("wired", "wired_headset");
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return makeRouteInfo("wired", "wired_headphones");
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return makeRouteInfo("bluetooth", "bluetooth_sco");
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return makeRouteInfo("bluetooth", "bluetooth_a2dp");
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return makeRouteInfo("wired", "usb_headset");
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return makeRouteInfo("bluetooth", "bluetooth_ble_headset");
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return makeRouteInfo("bluetooth", "bluetooth_ble_speaker");
            default:
                return unknownRouteInfo();
        }
    }

    /**
     * Any null or empty part collapses the result to the unknown pair, so callers never receive a
     * half-filled array.
     */
    private static String[] makeRouteInfo(String type, String detail) {
        if (type == null || type.isEmpty() || detail == null || detail.isEmpty()) {
            return unknownRouteInfo();
        }
        return new String[] {type, detail};
    }

    /**
     * A new array is built on each call, so a caller that modifies its result cannot affect
     * others.
     */
    private static String[] unknownRouteInfo() {
        return new String[] { "unknown", "unknown" };
    }

    /**
     * Treats missing parts and the explicit unknown pair the same way, which lets describeRoute
     * fall through to its heuristics.
     */
    private static boolean isUnknownRoute(String type, String detail) {
        return type == null
            || type.isEmpty()
            || detail == null
            || detail.isEmpty()
            || ("unknown".equals(type) && "unknown".equals(detail));
    }

    /**
     * Wired, USB, SCO and BLE headsets count as headsets; A2DP output does not.
     */
    private boolean isHeadsetDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || type == AudioDeviceInfo.TYPE_USB_HEADSET
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private boolean isSpeakerDevice(AudioDeviceInfo device) {
        return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    /**
     * Holds the version of the session it was registered for. Events are re-posted to mainHandler,
     * and the version check happens later inside activateRoute or releaseRouteIfCurrent.
     */
    private static final class RouteDeviceCallback extends AudioDeviceCallback {
        private final AudioRouteManager manager;
        private final int version;

        RouteDeviceCallback(AudioRouteManager manager, int version) {
            this.manager = manager;
            this.version = version;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Registering the callback also reports the devices already connected through this
            // method, and the microphone check discards them while the microphone is off.
            if (!manager.microphoneEnabled) {
                Logger.forTag(TAG).debug("[Route] ignore audio device added while microphone disabled");
                return;
            }
            AudioRouter handled = manager.findMatchingRoute(addedDevices);
            if (handled == null) {
                return;
            }
            Logger.forTag(TAG).debug("Audio device added: %s", handled.getClass().getSimpleName());
            manager.mainHandler.post(() -> manager.activateRoute(handled, "audioDeviceAdded", version));
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (!manager.microphoneEnabled) {
                Logger.forTag(TAG).debug("[Route] ignore audio device removed while microphone disabled");
                return;
            }
            // Reads the field directly, so a router that is still pending can be released when its
            // device is removed.
            AudioRouter current = manager.currentRoute;
            if (current == null || !current.matchesDevices(removedDevices)) {
                return;
            }
            Logger.forTag(TAG).debug("Current audio device removed: %s", current.getClass().getSimpleName());
            manager.mainHandler.post(() -> manager.releaseRouteIfCurrent(current, "audioDeviceRemoved", version));
        }
    }
}

/*
 * Exposes Wi-Fi, cellular and VPN connectivity operations to a Unity host through static entry
 * points that forward to a lazily created singleton. I() always builds the API 21+ implementation,
 * which keeps one delegate per network type. Each delegate is a
 * ConnectivityManager.NetworkCallback that remembers the Network it last received, tracks whether
 * it is monitoring or requested, and reports callback events to Unity as JSON. Socket binding and
 * host lookup use that remembered Network, so they fail until a callback has delivered one. A
 * legacy implementation instead counts connected networks from connectivity broadcasts and sends
 * them as a pipe-joined string.
 */
package com.soldanor.freefireth.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.soldanor.freefireth.FFAndroidModule;
import com.soldanor.freefireth.FFMainActivity;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class FFNetworkConnectionManager extends FFAndroidModule {
    //=========== types

    public static final class NetworkTypes {
        /**
         * These values are also indices into the delegate array and the legacy monitoring flags,
         * so their order (0 Wi-Fi, 1 cellular, 2 VPN) must match both.
         */
        public static final int WIFI = 0;
        public static final int CELLULAR = 1;
        public static final int VPN = 2;
    }

    /**
     * Failure codes returned by BindSocket. Success is an empty string, and any other failure
     * returns the exception message, which can be null.
     */
    public static class BindSocketErrors {
        public static final String SDK_INT = "SDK_INT";
        public static final String NO_NET = "NO_NET";
        public static final String NO_FD = "NO_FD";
        public static final String EPERM = "EPERM";
    }

    //=========== public functions (proxy to implementation)

    public static String bindSocket(int sockFD, int networkType) {
        // Unlike most proxies this is not synchronized on the class. I() is synchronized, so the
        // singleton is still created only once, and the delegate's network getter is synchronized
        // on the delegate.
        return I().BindSocket(sockFD, networkType);
    }

    /**
     * The API 21+ implementation returns a JSON GetAddrByNameResult, while the legacy one returns
     * null.
     */
    public static synchronized String getAddrByName(int networkType, String host) {
        return I().GetAddrByName(networkType, host);
    }

    public static synchronized void releaseNetwork(int networkType) {
        I().ReleaseNetwork(networkType);
    }

    /**
     * The trailing underscore on the parameter has no effect; it is passed through unchanged.
     */
    public static synchronized void requestNetwork(int networkType_) {
        I().RequestNetwork(networkType_);
    }

    public static synchronized void startMonitoring(int networkType) {
        I().StartMonitoring(networkType);
    }

    public static synchronized void stopMonitoring(int networkType) {
        I().StopMonitoring(networkType);
    }

    public static boolean supportBindSocket() {
        return I().SupportBindSocket();
    }

    public static boolean supportGetAddrByName() {
        return I().SupportGetAddrByName();
    }

    public static boolean supportNetworkRequests() {
        return I().SupportNetworkRequests();
    }

    //=========== implementation presets

    protected static final String LOG_TAG = "FFDataConnStateMgr";

    //=========== implementation interface

    public abstract String BindSocket(int sockFD, int networkType);

    public abstract String GetAddrByName(int networkType, String host);

    public abstract void ReleaseNetwork(int networkType);

    public abstract void RequestNetwork(int networkType_);

    public abstract void StartMonitoring(int networkType);

    public abstract void StopMonitoring(int networkType);

    /**
     * Callers can check these before calling the operations. For example, when SupportBindSocket
     * is false, BindSocket answers SDK_INT without touching the socket.
     */
    public abstract boolean SupportBindSocket();

    public abstract boolean SupportGetAddrByName();

    public abstract boolean SupportNetworkRequests();

    //=========== implementation instance management & operations by version (TEMPLATE)

    //+++++++++++++++++++++++ _21_ABOVE

    private static final class FFNetworkConnectionManager_21_ABOVE extends FFNetworkConnectionManager {
        //=========== types

        protected static class NetworkCallbackEvent {
            /**
             * Values placed in the Event field of every callback message sent to Unity.
             */
            public static class Types {
                public static final String AVAILABLE = "available";
                public static final String CAPABILITIES_CHANGED = "capabilities_changed";
                public static final String BLOCKED = "blocked";
                public static final String UNBLOCKED = "unblocked";
                public static final String LOSING = "losing";
                public static final String LOST = "lost";
                public static final String UNAVAILABLE = "unavailable";
            }

            /**
             * Leaves every capability and transport field at 0. Zero marks "not reported", as
             * distinct from the 1 and -1 that capability events use.
             */
            public NetworkCallbackEvent(String type, String event) {
                this(type, event, 0, 0, 0, 0, 0, 0, 0);
            }

            /**
             * Each int argument is 1 when the capability or transport is present and -1 when it is
             * absent; the callers only ever pass these two values or 0.
             */
            public NetworkCallbackEvent(String type,
                                        String event,
                                        int cap_internet,
                                        int cap_validated,
                                        int tr_wifi,
                                        int tr_cellular,
                                        int tr_vpn,
                                        int cap_not_metered,
                                        int cap_not_vpn) {
                this.Type = type;
                this.Event = event;
                this.Capability_Internet = cap_internet;
                this.Capability_Validated = cap_validated;
                this.Transport_Wifi = tr_wifi;
                this.Transport_Cellular = tr_cellular;
                this.Transport_VPN = tr_vpn;
                this.Capability_NotMetered = cap_not_metered;
                this.Capability_NotVPN = cap_not_vpn;
            }

            /**
             * Holds the delegate label ("WIFI", "Cellular" or "VPN") returned by
             * NetworkTypeForCallback.
             */
            public String Type;

            public String Event;

            /**
             * For example, a validated Wi-Fi network produces Capability_Validated 1,
             * Transport_Wifi 1 and Transport_Cellular -1.
             */
            public int Capability_Internet;
            public int Capability_Validated;

            public int Transport_Wifi;
            public int Transport_Cellular;
            public int Transport_VPN;

            public int Capability_NotMetered;
            public int Capability_NotVPN;
        }

        //=========== presets

        private static final String NETWORK_CALLBACK = "OnNetworkCallback";

        //=========== public operations (proxy to specific network delegate)

        @Override
        public String BindSocket(int sockFD, int networkType) {
            // Network.bindSocket(FileDescriptor) needs API 23, so older devices get SDK_INT before
            // any other check runs.
            if (!SupportBindSocket()) {
                return BindSocketErrors.SDK_INT;
            }
            // An out-of-range type is reported as NO_NET, the same code used when no network is
            // held.
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return BindSocketErrors.NO_NET;
            }
            // The delegate's network is null until onAvailable fires, and it is cleared again on
            // lost, unavailable or release.
            Network network = _NetworkDelegates[networkType].GetNetwork();
            if (null == network) {
                return BindSocketErrors.NO_NET;
            }
            // The int is the caller's native socket number; it is wrapped into a FileDescriptor so
            // the Android API can accept it.
            FileDescriptor fd = getFD(sockFD);
            if (null == fd) {
                Log.e(LOG_TAG, "bindSocket(), fail, no fd=" + sockFD);
                return BindSocketErrors.NO_FD;
            }
            try {
                network.bindSocket(fd);
            } catch (SocketException e) {
                // EPERM is recognised only by a substring of the exception message; other socket
                // errors pass their message through.
                if (e.getMessage() != null && e.getMessage().contains("EPERM")) {
                    return BindSocketErrors.EPERM;
                }
                Log.e(LOG_TAG, "bindSocket() fd: " + sockFD, e);
                return e.getMessage();
            } catch (Exception e) {
                Log.e(LOG_TAG, "bindSocket() fd: " + sockFD, e);
                return e.getMessage();
            }
            // An empty string means the bind succeeded.
            return "";
        }

        @Override
        public String GetAddrByName(int networkType, String host) {
            // Networktype and Host are always filled in. Results stays null when the type is out
            // of range or the lookup yields nothing.
            GetAddrByNameResult gabrRes = new GetAddrByNameResult();
            gabrRes.Networktype = networkType;
            gabrRes.Host = host;
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return gson().toJson(gabrRes);
            }
            // Returns null when the delegate holds no network or the host is unknown. The lookup
            // resolves through that specific network.
            InetAddress[] addrs = _NetworkDelegates[networkType].GetAllByName(host);
            if (addrs == null) {
                return gson().toJson(gabrRes);
            }
            // One HostAddr is created per resolved address. For example, two resolved addresses
            // give Results of length 2.
            gabrRes.Results = new HostAddr[addrs.length];
            for (int i = 0; i < addrs.length; ++i) {
                gabrRes.Results[i] = new HostAddr();
                gabrRes.Results[i].IP = addrs[i].getHostAddress();
                // Host name lookups can trigger reverse resolution. A failure here only leaves the
                // field null and does not drop the entry.
                try {
                    gabrRes.Results[i].HostName = addrs[i].getHostName();
                } catch (Throwable e) {
                }
                try {
                    gabrRes.Results[i].CanonicalHostName = addrs[i].getCanonicalHostName();
                } catch (Throwable e) {
                }
            }
            return gson().toJson(gabrRes);
        }

        @Override
        public void ReleaseNetwork(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].ReleaseNetwork();
        }

        @Override
        public void RequestNetwork(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].RequestNetwork();
        }

        @Override
        public void StartMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].StartMonitoring();
        }

        @Override
        public void StopMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _NetworkDelegates.length) {
                return;
            }
            _NetworkDelegates[networkType].StopMonitoring();
        }

        @Override
        public boolean SupportBindSocket() {
            // This matches the API 23 requirement of Network.bindSocket(FileDescriptor).
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        @Override
        public boolean SupportGetAddrByName() {
            return true;
        }

        @Override
        public boolean SupportNetworkRequests() {
            return true;
        }

        //=========== internal implementation

        private final NetworkDelegate[] _NetworkDelegates;

        protected FFNetworkConnectionManager_21_ABOVE() {
            // Array order must match NetworkTypes: index 0 Wi-Fi, 1 cellular, 2 VPN.
            _NetworkDelegates = new NetworkDelegate[] {
                    new WifiNetworkDelegate(),
                    new CellularNetworkDelegate(),
                    new VPNNetworkDelegate()
            };
        }

        // wraps a raw fd number into a FileDescriptor via reflection
        private static FileDescriptor getFD(int fdNumber) {
            // Writes the number into FileDescriptor's private int field "descriptor" by
            // reflection. Any failure is logged and yields null, which BindSocket turns into
            // NO_FD.
            try {
                FileDescriptor fd = new FileDescriptor();
                Field field = FileDescriptor.class.getDeclaredField("descriptor");
                field.setAccessible(true);
                field.setInt(fd, fdNumber);
                return fd;
            } catch (NoSuchFieldException e) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, no such field: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, null pointer: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, no access: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, ill arg: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "bindSocket(), fetch fd fail, ex: " + e.getMessage());
            }
            return null;
        }

        /**
         * Each delegate is one callback object whose registration follows two flags. While
         * _Requested is set it is registered through requestNetwork; otherwise it is registered
         * through registerNetworkCallback only while _Monitoring is set. The methods below switch
         * between these modes, so the object is never registered both ways at once.
         */
        private abstract class NetworkDelegate extends ConnectivityManager.NetworkCallback {
            //=========== public operations

            public synchronized InetAddress[] GetAllByName(String host) {
                // _AndroidNetwork is null before any onAvailable call, so a lookup at that point
                // returns null instead of throwing.
                if (null == _AndroidNetwork) {
                    return null;
                }
                try {
                    return _AndroidNetwork.getAllByName(host);
                } catch (UnknownHostException e) {
                    return null;
                }
            }

            public synchronized Network GetNetwork() {
                return _AndroidNetwork;
            }

            public synchronized boolean IsMonitoring() {
                return _Monitoring;
            }

            public synchronized boolean IsRequested() {
                return _Requested;
            }

            protected synchronized void ReleaseNetwork() {
                // Releasing is a no-op unless a request is active, which also keeps a monitor-only
                // registration from being dropped.
                if (!_Requested) {
                    return;
                }
                _Requested = false;
                // Dropping the request also drops its callback registration. The passive monitor
                // registration is then restored if monitoring is still wanted.
                _unregisterNetworkCallback();
                // Clearing the network makes BindSocket and lookups report no network until a new
                // onAvailable arrives.
                _AndroidNetwork = null;
                if (_Monitoring) {
                    _registerNetworkCallback();
                }
            }

            protected synchronized void RequestNetwork() {
                if (_Requested) {
                    return;
                }
                // The passive registration is removed first so the same callback object can be
                // handed to requestNetwork.
                if (_Monitoring) {
                    _unregisterNetworkCallback();
                }
                _Requested = true;
                _requestNetwork();
            }

            protected synchronized void SetNetwork(Network network) {
                _AndroidNetwork = network;
            }

            protected synchronized void StartMonitoring() {
                if (_Monitoring) {
                    return;
                }
                _Monitoring = true;
                // While a request is active, that registration already delivers callbacks, so no
                // second registration is added.
                if (!_Requested) {
                    _registerNetworkCallback();
                }
            }

            protected synchronized void StopMonitoring() {
                if (!_Monitoring) {
                    return;
                }
                _Monitoring = false;
                // _Monitoring was just cleared, so only _Requested matters here. While it is set,
                // the request's registration must stay.
                if (_Monitoring || _Requested) {
                    return;
                }
                _unregisterNetworkCallback();
            }

            //=========== implementation internals

            private synchronized void _registerNetworkCallback(){
                // Errors are logged and not rethrown, so the caller's flag changes remain in place
                // either way.
                try {
                    ConnectivityManager().registerNetworkCallback(NetworkRequestBuilder().build(), this);
                } catch (Throwable e) {
                    Log.e("FFNetworkAPI", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }

            private synchronized void _requestNetwork() {
                try {
                    ConnectivityManager().requestNetwork(NetworkRequestBuilder().build(), this);
                } catch (Throwable e) {
                    Log.e("FFNetworkAPI", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }

            private synchronized void _unregisterNetworkCallback() {
                try {
                    ConnectivityManager().unregisterNetworkCallback(this);
                } catch (Throwable e) {
                    Log.e("FFNetworkAPI", "ConnectivityManager.registerNetworkCallback " + NetworkTypeForCallback(), e);
                }
            }

            //=========== overrides

            @Override
            public void onAvailable(@NonNull Network network) {
                // The network is stored before Unity is notified, so a BindSocket issued in
                // response to "available" can find it.
                super.onAvailable(network);
                SetNetwork(network);
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.AVAILABLE)));
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), blocked ? NetworkCallbackEvent.Types.BLOCKED : NetworkCallbackEvent.Types.UNBLOCKED)));
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                // This guard also protects the Wi-Fi override, which calls this method through
                // super.
                if (null == networkCapabilities) {
                    return;
                }
                // Each flag is encoded as 1 when present and -1 when absent. For example, a
                // cellular network without validation sends Transport_Cellular 1 and
                // Capability_Validated -1.
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(
                        NetworkTypeForCallback(),
                        NetworkCallbackEvent.Types.CAPABILITIES_CHANGED,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ? 1 : -1
                )));
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.LOSING)));
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                // Forgetting the network makes later BindSocket calls return NO_NET instead of
                // using a stale handle.
                SetNetwork(null);
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.LOST)));
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                SetNetwork(null);
                FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NetworkTypeForCallback(), NetworkCallbackEvent.Types.UNAVAILABLE)));
            }

            //=========== requirements

            protected ConnectivityManager ConnectivityManager() {
                // The service is fetched from the application context on every call rather than
                // cached.
                return (ConnectivityManager) _MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            protected abstract android.net.NetworkRequest.Builder NetworkRequestBuilder();

            protected abstract String NetworkTypeForCallback();

            //=========== internals

            private volatile Network _AndroidNetwork;

            /**
             * Fields are volatile, and the accessors are also synchronized on the delegate.
             */
            private volatile boolean _Monitoring = false;
            private volatile boolean _Requested = false;
        }

        private class WifiNetworkDelegate extends NetworkDelegate {
            @Override
            protected android.net.NetworkRequest.Builder NetworkRequestBuilder() {
                android.net.NetworkRequest.Builder builder = new android.net.NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                return builder;
            }

            @Override
            protected String NetworkTypeForCallback() {
                return "WIFI";
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                // getTransportInfo exists only from API 29. Any failure, including a non-WifiInfo
                // value, is ignored so the capability event is still sent.
                if (networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        FFNetworkAPI.updateWifiInfo((WifiInfo) networkCapabilities.getTransportInfo());
                    } catch (Throwable e) {
                    }
                }
                // The superclass sends the capability-changed event to Unity after the Wi-Fi
                // details have been updated.
                super.onCapabilitiesChanged(network, networkCapabilities);
            }
        }

        private class CellularNetworkDelegate extends NetworkDelegate {
            @Override
            protected android.net.NetworkRequest.Builder NetworkRequestBuilder() {
                android.net.NetworkRequest.Builder builder = new android.net.NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                return builder;
            }

            @Override
            public String NetworkTypeForCallback() {
                return "Cellular";
            }
        }

        private class VPNNetworkDelegate extends NetworkDelegate {
            @Override
            protected android.net.NetworkRequest.Builder NetworkRequestBuilder() {
                android.net.NetworkRequest.Builder builder = new android.net.NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                // NetworkRequest.Builder includes NOT_VPN by default. It has to be removed, or no
                // VPN network could match the request.
                builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
                return builder;
            }

            @Override
            protected String NetworkTypeForCallback() {
                return "VPN";
            }
        }
    }

    //+++++++++++++++++++++++ _16_TO_20

    private static final class FFNetworkConnectionManager_16_TO_20 extends FFNetworkConnectionManager {
        //=========== presets

        private static final String NETWORK_CALLBACK_LEGACY = "OnNetworkCallbackLegacy";

        //=========== operations impl state

        private boolean[] _MonitoringNetworkTypes = new boolean[3];
        /**
         * Non-null from the first registration attempt until unregistration. One receiver serves
         * all three monitored types.
         */
        private BroadcastReceiver _ConnectivityActionBroadcastReceiver;

        private synchronized void _registerConnectivityAction() {
            // Prevents a second receiver when another type starts monitoring while one is already
            // registered.
            if (null != _ConnectivityActionBroadcastReceiver) {
                return;
            }

            _ConnectivityActionBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    int netWIFICount = 0;
                    int netCellularCount = 0;
                    int netVPNCount = 0;
                    // Each broadcast re-counts every connected network; the message carries
                    // totals, not the change that triggered it.
                    NetworkInfo[] netInfos = cm.getAllNetworkInfo();
                    if (null != netInfos) {
                        for (NetworkInfo ni : netInfos) {
                            if (null == ni) {
                                continue;
                            }
                            if (!ni.isConnected()) {
                                continue;
                            }
                            // Network types other than mobile, Wi-Fi and VPN are not counted.
                            switch (ni.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                    ++netCellularCount;
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    ++netWIFICount;
                                    break;
                                case ConnectivityManager.TYPE_VPN:
                                    ++netVPNCount;
                            }
                        }
                    }

                    // connected network counts joined by '|' (vpn|wifi|cellular)
                    FFMainActivity.FFSendToUnity(_UnityHandler, NETWORK_CALLBACK_LEGACY, netVPNCount + "|" + netWIFICount + "|" + netCellularCount);
                }
            };

            try {
                IntentFilter ifilter = new IntentFilter();
                ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // Registration errors are swallowed, and the field stays set, so the later
                // unregister is still attempted and its error ignored.
                _MainActivity.registerReceiver(_ConnectivityActionBroadcastReceiver, ifilter);
            } catch (Throwable e) {
            }
        }

        private synchronized void _unregisterConnectivityAction() {
            if (null == _ConnectivityActionBroadcastReceiver) {
                return;
            }

            try {
                _MainActivity.unregisterReceiver(_ConnectivityActionBroadcastReceiver);
            } catch (Throwable e) {
            }
            // Resetting the field lets a later StartMonitoring create and register a fresh
            // receiver.
            _ConnectivityActionBroadcastReceiver = null;
        }

        //=========== public operations

        @Override
        public String BindSocket(int sockFD, int networkType) {
            // The legacy path never binds; it always reports SDK_INT.
            return BindSocketErrors.SDK_INT;
        }

        @Override
        public String GetAddrByName(int networkType, String host) {
            // Returns null rather than JSON, so callers must handle both forms.
            return null;
        }

        @Override
        public void ReleaseNetwork(int networkType) {
        }

        @Override
        public void RequestNetwork(int networkType) {
        }

        @Override
        public void StartMonitoring(int networkType) {
            // Indices follow NetworkTypes, so only 0 to 2 are accepted.
            if (networkType < 0 || networkType >= _MonitoringNetworkTypes.length) {
                return;
            }
            if (_MonitoringNetworkTypes[networkType]) {
                return;
            }
            _MonitoringNetworkTypes[networkType] = true;
            _registerConnectivityAction();
        }

        @Override
        public void StopMonitoring(int networkType) {
            if (networkType < 0 || networkType >= _MonitoringNetworkTypes.length) {
                return;
            }
            if (!_MonitoringNetworkTypes[networkType]) {
                return;
            }
            _MonitoringNetworkTypes[networkType] = false;
            // ORs all flags together. For example, if Wi-Fi and VPN are monitored and Wi-Fi stops,
            // VPN stays true and the receiver is kept.
            boolean hasMonitored = false;
            for (boolean nt : _MonitoringNetworkTypes) {
                hasMonitored |= nt;
            }
            if (hasMonitored) {
                return;
            }
            _unregisterConnectivityAction();
        }

        @Override
        public boolean SupportBindSocket() {
            return false;
        }

        @Override
        public boolean SupportGetAddrByName() {
            return false;
        }

        @Override
        public boolean SupportNetworkRequests() {
            return false;
        }
    }

    //=========== response types

    public class GetAddrByNameResult {
        /**
         * Echoes the requested network type index as given, even when it is out of range.
         */
        public int Networktype;
        public String Host;
        /**
         * Null when nothing was resolved; otherwise one entry per address in resolution order.
         */
        public HostAddr[] Results;
    }

    public class HostAddr {
        public String HostName;
        public String CanonicalHostName;
        public String IP;
    }

    //=========== internal impl (initialization)

    public static synchronized FFNetworkConnectionManager I() {
        // Created on first use and then reused. The API 21+ implementation is chosen on every
        // device, whatever its SDK level.
        if (null == _Instance) {
            _Instance = new FFNetworkConnectionManager_21_ABOVE();
        }
        return _Instance;
    }

    //=========== internal impl (common)

    private static FFNetworkConnectionManager _Instance;
}

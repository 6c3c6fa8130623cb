/*
 * Holds TCP connection parameters and event-report settings that a login response can override,
 * plus fixed Opus audio values. updateData applies a response, and each getter then returns the
 * current value, whether the default or the server's. TCP values are replaced one field at a time,
 * while the event-report flag and the address list are always replaced outright.
 */
package com.ixtefen.android.vodka.model;

import java.util.ArrayList;
import java.util.List;

import common.Sdk;
import renviro.Http;

/**
 * Network and audio settings handed out by the login. Until updateData runs, the defaults below
 * apply; a parameter the server leaves at 0 keeps its default.
 */
public class VodkaNetConfigs {
    private int tcpHeartbeatInternal = 3000;
    private int tcpTimeout = 5000;
    /**
     * The default is -1, and unlike the other fields, a negative server value replaces it.
     */
    private int tcpRetries = -1;
    private int tcpRetryDelayMs = 1000;
    private int tcpMaxRetryDelayMs = 10000;
    private boolean eventReportEnable;
    private List<String> eventReportAddresses = new ArrayList<>();

    public VodkaNetConfigs() {
    }

    public void updateData(Http.CSMajorLoginResp resp) {
        Sdk.SDKTcpParams tcp = resp.getSdkParams().getTcpParams();
        // For example, a heartbeat of 0 keeps 3000 while 4000 replaces it. Negative values are
        // ignored as well.
        if (tcp.getHeartbeatInternal() > 0) tcpHeartbeatInternal = tcp.getHeartbeatInternal();
        if (tcp.getTimeout() > 0) tcpTimeout = tcp.getTimeout();
        // The test is != 0 rather than > 0, so server values of -1 and 5 both apply and only 0
        // keeps the current setting.
        if (tcp.getRetries() != 0) tcpRetries = tcp.getRetries();
        if (tcp.getRetryDelayMs() > 0) tcpRetryDelayMs = tcp.getRetryDelayMs();
        if (tcp.getMaxRetryDelayMs() > 0) tcpMaxRetryDelayMs = tcp.getMaxRetryDelayMs();
        // There is no guard here, so a false flag or an empty list from the server overwrites the
        // current values.
        eventReportEnable = resp.getSdkParams().getEventParams().getEnable();
        // Copied into a fresh ArrayList, so the stored list is mutable and separate from the
        // response.
        eventReportAddresses = new ArrayList<>(resp.getSdkParams().getEventParams().getAddressListList());
    }

    public int getTcpHeartbeatInternal() {
        return tcpHeartbeatInternal;
    }

    public int getTcpTimeout() {
        return tcpTimeout;
    }

    public int getTcpRetries() {
        return tcpRetries;
    }

    public int getTcpRetryDelayMs() {
        return tcpRetryDelayMs;
    }

    public int getTcpMaxRetryDelayMs() {
        return tcpMaxRetryDelayMs;
    }

    public boolean isEventReportEnable() {
        return eventReportEnable;
    }

    public List<String> getEventReportAddresses() {
        // Returns the stored list itself, so a caller's changes show in later reads until the next
        // updateData.
        return eventReportAddresses;
    }

    // Opus parameters of the join's fmtp line, as the default offer carries them.
    public int getAudioPtime() {
        return 20;
    }

    public int getAudioOpusMaxPlaybackRate() {
        return 24000;
    }

    public int getAudioOpusMaxAverageBitRate() {
        return 20000;
    }

    public int getAudioOpusComplexity() {
        return 10;
    }

    public int getAudioOpusUseInbandFec() {
        return 1;
    }

    public int getAudioOpusUseDtx() {
        return 1;
    }

    public int getAudioOpusSpropStereo() {
        return 0;
    }

    public int getAudioOpusStereo() {
        return 0;
    }
}

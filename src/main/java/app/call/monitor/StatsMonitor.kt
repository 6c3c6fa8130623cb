/*
 * Samples WebRTC stats on a timer and reduces each report to one set of voice-quality numbers for
 * the event reporter. start creates a Timer whose task asks the peer connection for stats. The
 * asynchronous callback hands the report to processReport, which finds the selected candidate
 * pair, reads RTP and candidate values through tolerant number helpers, derives a loss rate and
 * reports it. stop cancels the timer, though a report already requested may still be processed.
 */
package app.call.monitor

import com.zalsabex.sdk.helper.Logger
import app.signaling.VodkaEventReporter
import java.math.BigInteger
import java.util.Timer
import java.util.TimerTask
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * Pulls stats at a fixed interval and sends one voice-quality summary per report to
 * VodkaEventReporter.
 */
class StatsMonitor(
    private val peerConnection: PeerConnection
) {

    private var startTime = 0L

    private var timer: Timer? = null

    /**
     * The same task object is scheduled on every start, and java.util.Timer rejects a task that
     * was already scheduled or cancelled, so start can succeed only once per instance.
     */
    private val task = object : TimerTask() {
        override fun run() {
            peerConnection.getStats(reportCallback)
        }
    }

    private val reportCallback = RTCStatsCollectorCallback { report ->
        processReport(report)
    }

    fun start() {
        startTime = System.currentTimeMillis()

        val VoiceQualityMonitorInterval =
            VodkaEventReporter.getAudioQualityInterval()
        timer = Timer().apply {
            // The interval serves as both the first delay and the period in milliseconds, so the
            // first report arrives one interval after start.
            schedule(task, VoiceQualityMonitorInterval, VoiceQualityMonitorInterval)
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    private fun processReport(report: RTCStatsReport) {
        Logger.i("WebRTC Stats Report: %s ", report.toString())

        var packetsReceived = 0L
        var packetsLost = 0L
        var jitter = 0.0
        var totalPlayoutDelay = 0.0
        var outboundSendDelay = 0.0
        var jitterBuffer = 0.0
        var currentRtt = 0.0
        var totalRtt = 0.0

        var remoteIP = ""
        var remotePort = 0
        var packetsSent = 0L
        var packetsResent = 0L

        // The pair named by the transport's selectedCandidatePairId comes first. If there is no
        // transport entry, no such id, or the id is not in the map, the first nominated
        // candidate-pair is used instead. If none exists, the candidate values keep their
        // defaults.
        val selectedPair = (report.statsMap.values.firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId") as? String)?.let { report.statsMap[it] }
            ?: report.statsMap.values.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
        val selectedRemoteId = selectedPair?.members?.get("remoteCandidateId") as? String

        // Absent stats stay 0 or empty. Candidate pair and remote candidate values come only from
        // the selected pair; for other types, if several entries share a type, the last one
        // iterated overwrites the earlier ones.
        report.statsMap.values.forEach { stats ->
            when (stats.type) {
                "inbound-rtp" -> {
                    packetsReceived = getLongStat(stats, "packetsReceived")
                    packetsLost = getLongStat(stats, "packetsLost")
                    jitter = getDoubleStat(stats, "jitter")
                    totalPlayoutDelay = getDoubleStat(stats, "totalPlayoutDelay")
                    jitterBuffer = getDoubleStat(stats, "jitterBufferDelay")
                    Logger.log("Inbound RTP Stats - Received: $packetsReceived, Lost: $packetsLost, Jitter: $jitter")
                }

                "remote-candidate" -> if (stats.id == selectedRemoteId) {
                    remoteIP = stats.members["address"] as? String ?: ""
                    remotePort = stats.members["port"] as? Int ?: 0
                    Logger.log("Remote Candidate - IP: $remoteIP, Port: $remotePort")
                }

                "outbound-rtp" -> {
                    packetsSent = getLongStat(stats, "packetsSent")
                    packetsResent = getLongStat(stats, "retransmittedPacketsSent")
                    outboundSendDelay = getDoubleStat(stats, "totalPacketSendDelay")
                    Logger.log("Outbound RTP Stats - Sent: $packetsSent, Resent: $packetsResent, Total Send Delay: $outboundSendDelay")
                }

                "remote-inbound-rtp" -> {
                    getLongStat(stats, "packetsLost")
                }

                "candidate-pair" -> if (stats.id == selectedPair?.id) {
                    currentRtt = getDoubleStat(stats, "currentRoundTripTime")
                    totalRtt = getDoubleStat(stats, "totalRoundTripTime")
                    Logger.log("Candidate Pair Stats - Current RTT: $currentRtt, Total RTT: $totalRtt")
                }
            }
        }

        // For example, 950 received and 50 lost give 50 / 1000 * 100 = 5.0 percent; with no
        // packets counted the rate is 0, which avoids dividing by zero.
        val totalPackets = packetsReceived + packetsLost
        val lossRate = if (totalPackets > 0) {
            (packetsLost.toFloat() / totalPackets) * 100
        } else {
            0f
        }

        Logger.e(
            "[WebRTCQualityMonitor] Voice Quality - Sent: $packetsSent, Resent: $packetsResent, Received: $packetsReceived, Lost: $packetsLost, Loss Rate: $lossRate%"
        )
        // The received and lost counts reach the reporter only through lossRate.
        VodkaEventReporter.logVoiceQuality(
            remoteIP,
            remotePort,
            packetsResent,
            packetsSent,
            lossRate,
            outboundSendDelay,
            jitter,
            totalPlayoutDelay,
            jitterBuffer,
            currentRtt,
            totalRtt
        )
    }

    /**
     * Accepts numeric types and numeric strings; missing or other values give 0. Results below
     * 0.001, negatives included, become 0.0, so a jitter of 0.0004 is reported as 0.
     */
    private fun getDoubleStat(stats: RTCStats, key: String): Double {
        val value = when (val v = stats.members[key]) {
            is Double -> v
            is Float -> v.toDouble()
            is Int -> v.toDouble()
            is Long -> v.toDouble()
            is BigInteger -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }

        return if (value < 0.001) 0.0 else value
    }

    /**
     * Unlike getDoubleStat it has no Double or Float case, so such members give 0; BigInteger
     * values keep only their low 64 bits when converted.
     */
    private fun getLongStat(stats: RTCStats, key: String): Long {
        return when (val v = stats.members[key]) {
            is BigInteger -> v.toLong()
            is Long -> v
            is Int -> v.toLong()
            is String -> v.toLongOrNull() ?: 0L
            else -> 0L
        }
    }
}

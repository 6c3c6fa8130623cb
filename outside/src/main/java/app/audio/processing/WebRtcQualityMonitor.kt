/*
 * Samples WebRTC audio statistics on a fixed-delay schedule and reports derived voice-quality
 * metrics. start() schedules a task that asks statsSource for a report through statsCallback, and
 * each report flows into parseStats. parseStats picks values out of inbound, outbound,
 * candidate-pair and remote-candidate entries, and updates lossRate, the jitter backing field and
 * the remote endpoint. It then resolves the audio route and hands one reportVoiceQuality call to
 * NetworkExecutor's background runner. Calling stop() cancels the schedule, and start() calls it
 * first, so at most one sampling task is held at a time.
 */
package app.audio.processing

import audio.route.AudioRouteManager
import app.voip.util.NetworkExecutor
import java.math.BigInteger
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import com.zalsabex.sdk.helper.Logger
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * 通话质量监控。
 *
 * 定时从 WebRTC 的 stats 中提取音频丢包、抖动、RTT、发送/重传包量等指标，
 * 并结合本地音频路由信息在后台上报。拿不到路由信息时只记日志并使用兜底值。
 */
class WebRtcQualityMonitor(
    // 统计数据源，负责驱动 WebRTC stats 收集。
    private val statsSource: RtcStatsSource?,
    // 质量监控配置来源，负责决定是否上报以及间隔多久上报。
    private val qualityConfig: WebRtcEngine?,
    // 音频路由查询入口，用于把设备输入输出信息写入上报数据。
    private val audioRouteSource: AudioRouteManager?
) {
    /**
     * 当前估算的丢包率数值。
     */
    var lossRate: Float = 0f
        private set

    // 最近一次解析得到的抖动值，每次解析前清零。
    private var lastJitter: Double = 0.0

    /**
     * 当前估算的语音抖动。
     */
    val jitter: Float
        get() = lastJitter.toFloat()

    // 最近一次启动采样任务的时间。
    private var lastReportTime: Long = 0
    // 当前周期性采样任务句柄，stop 时取消。
    private var reportTask: ScheduledFuture<*>? = null

    // 远端主机地址，由 stats 解析或 updateRemoteCandidate 填入。
    @Volatile
    var remoteAddress: String = ""
        private set

    // 远端主机端口，由 stats 解析或 updateRemoteCandidate 填入。
    @Volatile
    var remotePort: Int = 0
        private set

    /**
     * Kept as a field so every scheduled tick passes the same callback instance, which routes each
     * delivered report into parseStats.
     */
    private val statsCallback = RTCStatsCollectorCallback { report -> handleReport(report) }

    private fun handleReport(report: RTCStatsReport) {
        parseStats(report)
    }

    /**
     * 从 WebRTC 统计报告中提取关键语音指标，记录日志并在后台上报。
     *
     * 解析来自 WebRTC 原生 stats 的 Inbound RTP、Outbound RTP、Remote Inbound RTP、
     * Remote Candidate 以及 Candidate Pair 中的关键字段，与音频路由信息一起
     * 通过 [qualityConfig] 提供的上报器异步上报。
     *
     * @param report WebRTC 回调的统计报告
     */
    private fun parseStats(report: RTCStatsReport) {
        val startMs = System.currentTimeMillis()
        var audioSendPackets = 0L
        var audioResendPackets = 0L
        var audioSendTotalDelay = 0.0
        lastJitter = 0.0
        var audioTotalPlayoutDelay = 0.0
        var audioJitterBufferDelay = 0.0
        var audioRtt = 0.0
        var audioAccumulatedRtt = 0.0
        var receivePackets = 0L
        var lostPackets = 0L

        // Candidate pair and remote candidate values come only from the selected pair. For other
        // types, when a report holds several entries, the last one iterated overwrites the earlier values.
        val selectedPair = (report.statsMap.values.firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId") as? String)?.let { report.statsMap[it] }
            ?: report.statsMap.values.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
        // When no pair was found, this stays null, so no remote-candidate entry can match and the
        // remote endpoint keeps its earlier values.
        val selectedRemoteId = selectedPair?.members?.get("remoteCandidateId") as? String
        report.statsMap.values.forEach { stats ->
            when (stats.type) {
                "inbound-rtp" -> {
                    receivePackets = getLongStat(stats, "packetsReceived")
                    lostPackets = getLongStat(stats, "packetsLost")
                    lastJitter = getDoubleStat(stats, "jitter")
                    audioTotalPlayoutDelay = getDoubleStat(stats, "totalPlayoutDelay")
                    audioJitterBufferDelay = getDoubleStat(stats, "jitterBufferDelay")
                }

                "outbound-rtp" -> {
                    audioSendPackets = getLongStat(stats, "packetsSent")
                    audioResendPackets = getLongStat(stats, "retransmittedPacketsSent")
                    audioSendTotalDelay = getDoubleStat(stats, "totalPacketSendDelay")
                }

                "remote-inbound-rtp" -> {
                    getLongStat(stats, "packetsLost")
                }

                "candidate-pair" -> {
                    // Without a selected pair, the ids never match, so both RTT values remain 0.0
                    // for this report.
                    if (stats.id == selectedPair?.id) {
                        audioRtt = getDoubleStat(stats, "currentRoundTripTime")
                        audioAccumulatedRtt = getDoubleStat(stats, "totalRoundTripTime")
                    }
                }

                "remote-candidate" -> {
                    if (stats.id == selectedRemoteId) {
                        // A missing address or a port that is not an Int falls back to "" or 0,
                        // and updateRemoteCandidate ignores those values, so the previous endpoint
                        // survives.
                        updateRemoteCandidate(stats.members["address"] as? String ?: "", stats.members["port"] as? Int ?: 0)
                    }
                }
            }
        }

        // Loss rate based on inbound packets: lost / (received + lost) * 100.
        val totalInboundPackets = receivePackets + lostPackets
        // Example: 95 received and 5 lost give 5 / 100 * 100 = 5.0; a report with no inbound
        // counts yields 0 instead of dividing by zero.
        this.lossRate =
            if (totalInboundPackets > 0) (lostPackets.toFloat() / totalInboundPackets.toFloat() * 100f)
            else 0.0f

        Logger.debug("[WebRTCQualityMonitor] Voice Quality - Sent: %d, Resent: %d, Received: %d, Lost: %d, Loss Rate: %s%%",
            audioSendPackets, audioResendPackets, receivePackets, lostPackets, this.lossRate)

        // Query audio route on the calling thread, then report in the background
        val routeInfo = try {
            val route = audioRouteSource?.describeCurrentRoute() ?: defaultRouteInfo
            // The route is accepted only if its first two entries are non-empty; e.g. ["speaker",
            // ""] is replaced by the "unknown" pair, so routeInfo[0] and routeInfo[1] are always
            // readable below.
            if (route.size >= 2 && !route[0].isNullOrEmpty() && !route[1].isNullOrEmpty()) route
            else defaultRouteInfo
        } catch (e: Exception) {
            Logger.error(e, "Failed to query audio route info")
            defaultRouteInfo
        }
        NetworkExecutor.runInBackground {
            // Nothing is sent when qualityConfig or its reporter is null; a null user id is sent
            // as an empty string.
            qualityConfig?.getStatsReporter()?.reportVoiceQuality(
                qualityConfig.getUserId() ?: "", remoteAddress, remotePort,
                audioResendPackets, audioSendPackets, lossRate,
                audioSendTotalDelay, lastJitter,
                audioTotalPlayoutDelay, audioJitterBufferDelay,
                audioRtt, audioAccumulatedRtt,
                qualityConfig.getAverageChannelQuality(),
                routeInfo[0], routeInfo[1]
            )
        }
        // The measured time covers parsing, logging, the route query and the hand-off to the
        // background runner, and a warning is logged only above 300 ms.
        val parseCost = System.currentTimeMillis() - startMs
        if (parseCost > 300) {
            Logger.warn("WebRTC quality stats parse/report took %d ms", parseCost)
        }
    }

    private fun getDoubleStat(stats: RTCStats, key: String): Double {
        val value = stats.members[key] ?: return 0.0
        // Numeric members of any listed type are widened to Double; a non-numeric string or any
        // other type counts as 0.0, e.g. "0.012" becomes 0.012.
        val result = when (value) {
            is Double -> value
            is Float -> value.toDouble()
            is BigInteger -> value.toDouble()
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        // 小于 0.001 的近零值及负值一律按 0 处理
        return if (result < 0.001) 0.0 else result
    }

    /**
     * Unlike getDoubleStat, negative values pass through unchanged, and a Double or Float member
     * yields 0 because it matches no branch.
     */
    private fun getLongStat(stats: RTCStats, key: String): Long {
        val value = stats.members[key] ?: return 0L
        return when (value) {
            is BigInteger -> value.toLong()
            is Long -> value
            is Int -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * 启动音频质量监控的周期性采样
     *
     * 创建并启动一个定时任务，按配置的间隔周期性触发 WebRTC 统计数据请求。
     * 仅当 [WebRtcEngine] 配置中启用了质量上报时才启动。
     */
    fun start() {
        // Cancelling first means a repeated start() replaces the running schedule instead of
        // adding a second one.
        stop()
        val config = qualityConfig ?: return
        if (!config.isQualityReportEnabled()) {
            Logger.debug("WebRTC quality monitor skipped because quality stats reporting is disabled")
            return
        }
        lastReportTime = System.currentTimeMillis()
        // The configured interval, read as milliseconds, serves as both the first delay and the
        // gap between runs, so no sample is requested immediately.
        val interval = config.getEventReportInterval()
        reportTask = NetworkExecutor.scheduleFixedDelay({
            statsSource?.getStatsSafely(statsCallback)
        }, interval, interval, TimeUnit.MILLISECONDS)
    }

    /**
     * 停止音频质量监控
     *
     * 取消周期性统计数据采样任务。
     */
    fun stop() {
        // cancel(true) may interrupt a sampling run in progress, and with no task held this line
        // does nothing, so stop() can be called at any time.
        reportTask?.cancel(true)
        reportTask = null
    }

    fun updateRemoteCandidate(address: String?, port: Int) {
        if (!address.isNullOrBlank()) this.remoteAddress = address
        if (port > 0) this.remotePort = port
    }

    companion object {
        /** 默认路由信息（路由查询失败或结果无效时的兜底值） */
        private val defaultRouteInfo = arrayOf("unknown", "unknown")
    }
}

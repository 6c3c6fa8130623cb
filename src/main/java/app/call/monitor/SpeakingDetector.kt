/*
 * Turns periodic WebRTC stats into speaking start and stop events. start posts a task to the main
 * looper that asks the peer connection for stats every 150 ms. The stats callback picks one audio
 * level per report and feeds it to updateLevel, which applies hold times and posts listener calls
 * back through the main handler. stop clears the pending poll and the detection state, and a later
 * start resumes polling.
 */
package app.call.monitor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class SpeakingDetector(private val peerConnection: PeerConnection) {
    interface SpeakingListener {
        fun onSpeakingStart()
        fun onSpeakingStop()
    }

    private var listener: SpeakingListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Holds the normalized level from the most recent sample; reset returns it to 0.
     */
    private val audioLevel = AtomicReference<Double>(0.0)
    private var speaking = false

    /**
     * Each stays 0 while no run of speech or silence is being timed.
     */
    private var speechStartTime = 0L
    private var silenceStartTime = 0L

    fun setListener(listener: SpeakingListener?) {
        this.listener = listener
    }

    fun start() {
        // Without this guard a second call would post another pollTask and double the poll rate.
        if (running)
            return
        running = true
        handler.post(pollTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(pollTask)
        reset()
    }

    private val pollTask = object : Runnable {
        override fun run() {
            // A run that was already queued when stop was called ends here and does not reschedule
            // itself.
            if (!running) return

            pollStats()

            handler.postDelayed(this, 150)
        }
    }

    private fun pollStats() {
        peerConnection.getStats { report ->
            for ((_, stats) in report.statsMap) {
                if (stats.type == "media-source") {
                    val kind = stats.members["kind"] as? String
                    val level = stats.members["audioLevel"] as? Double
                    if (kind == "audio" && level != null) {
                        audioLevel.set(level)
                        updateLevel(level)
                        break
                    }
                }
                if (stats.type == "ssrc") {
                    val level = (stats.members["audioLevel"] ?: stats.members["googAudioLevel"]) as? Double
                    if (level != null) {
                        // Levels above 1 are on a 16-bit scale; normalize to 0..1
                        val value = if (level > 1) level / 32767.0 else level
                        audioLevel.set(value)
                        updateLevel(value)
                        break
                    }
                }
            }
        }
    }

    // Speech must last 300 ms to start speaking, silence 600 ms to stop it
    private fun updateLevel(level: Double) {
        val now = System.currentTimeMillis()

        // A level of exactly 0.02 counts as silence. With 150 ms polls, loud samples at 0, 150 and
        // 300 ms start speaking on the third, because the first only records speechStartTime;
        // quiet samples from 0 to 600 ms end it the same way.
        if (level > 0.02) {
            silenceStartTime = 0

            if (!speaking) {
                if (speechStartTime == 0L) {
                    speechStartTime = now
                } else if (now - speechStartTime >= 300) {
                    speaking = true
                    speechStartTime = 0
                    notifySpeakingStart()
                }
            } else {
                speechStartTime = now
            }
        } else {
            speechStartTime = 0

            if (speaking) {
                if (silenceStartTime == 0L) {
                    silenceStartTime = now
                } else if (now - silenceStartTime >= 600) {
                    speaking = false
                    silenceStartTime = 0
                    notifySpeakingStop()
                }
            }
        }
    }

    private fun notifySpeakingStart() {
        // Posting to the main handler makes listener calls run on the main thread, whatever thread
        // delivers the stats.
        handler.post { listener?.onSpeakingStart() }
    }

    private fun notifySpeakingStop() {
        handler.post { listener?.onSpeakingStop() }
    }

    private fun reset() {
        speaking = false
        speechStartTime = 0L
        silenceStartTime = 0L
        audioLevel.set(0.0)
    }
}

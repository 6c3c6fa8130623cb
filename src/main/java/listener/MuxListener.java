/*
 * Told when muxing starts, as its progress number changes, and when it ends.
 */
package listener;

public interface MuxListener {
    void onMuxerStart();
    void onMuxerProgress(int progress);
    void onMuxerEnd();
}

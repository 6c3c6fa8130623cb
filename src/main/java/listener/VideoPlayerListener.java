/*
 * Told, with the video's path, when a video starts, prepares, finishes seeking or completes.
 */
package listener;

public interface VideoPlayerListener {
    void OnVideoStared(String path);
    void OnVideoPrepared(String path);
    void OnVideoSeekComplete(String path);
    void OnVideoCompletion(String path);
}

/*
 * Runs MuxerHelper.muxVideoAudio against tracks registered with Robolectric's ShadowMediaExtractor
 * and records the MuxListener callbacks in the order they arrive. One test checks a full mux of a
 * video and an audio file, the other an empty audio path.
 */
package media.util;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import listener.MuxListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuxerHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final MuxListener listener = new MuxListener() {
        public void onMuxerStart() { events.add("start"); }
        public void onMuxerProgress(int progress) { events.add("" + progress); }
        public void onMuxerEnd() { events.add("end"); }
    };

    /**
     * Only the mime type and duration are set, which is all these tracks carry.
     */
    private static MediaFormat format(String mime, long durationUs) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    @Test
    public void theAudioTrackGoesIntoTheVideoFile() throws Exception {
        File video = tmp.newFile("v.mp4"), audio = tmp.newFile("a.aac"), out = new File(tmp.getRoot(), "out.mp4");
        // Registers, for this path, one track with the given format and 5000 bytes of sample data.
        // The files on disk stay empty because the extractor serves what was registered.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format("video/avc", 4_000_000), new byte[5000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()), format("audio/mp4a-latm", 3_000_000), new byte[3000]);

        assertTrue(MuxerHelper.muxVideoAudio(video.getPath(), audio.getPath(), out.getPath(), 1500000, 30f, listener));

        assertEquals("start", events.get(0));
        // Any number of progress values may lie between start and end. Only the last one is
        // checked, and it must be 100.
        assertEquals("100", events.get(events.size() - 2));
        assertEquals("end", events.get(events.size() - 1));
        // the samples of both tracks are in the output; both sources are gone
        assertTrue(out.length() >= 8000);
        // On success both inputs are deleted as well as written into the output.
        assertFalse(video.exists());
        assertFalse(audio.exists());
    }

    @Test
    public void withoutAnAudioFileNothingIsMuxedAndTheVideoStays() throws Exception {
        File video = tmp.newFile("v.mp4"), out = new File(tmp.getRoot(), "out.mp4");
        // An empty audio path returns false before any muxing starts.
        assertFalse(MuxerHelper.muxVideoAudio(video.getPath(), "", out.getPath(), 0, 0f, listener));
        // Only end is reported, with no start and no progress.
        assertEquals(List.of("end"), events);
        assertTrue(video.exists());
        assertFalse(out.exists());
    }
}

/*
 * Picks a device camcorder profile for a requested quality and derives recording width, height,
 * bit rate and frame rate from it and from the real screen size. Static tables map the
 * AudioSource2 quality constants to CamcorderProfile qualities, and those qualities to fixed bit
 * rates. getRecorderProfile uses both tables, then adapts the frame to the screen's orientation
 * and aspect ratio.
 */
package app.recorder;

import config.AudioSource2;

import media.util.AndroidUtils;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class RecorderProfile
{
    private static String tag = "RecorderProfile";
    private static final EnumMap<AudioSource2, Integer> qualityByProfile;
    public static final int supportedQualities[]; // sort by descending quality
    private static final Map<Integer, Integer> bitRateByQuality;

    public int bitRate;
    public int width;
    public int height;
    public int frameRate;
    public int quality;

    static
    {
        supportedQualities = new int[] { CamcorderProfile.QUALITY_1080P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P };

        bitRateByQuality =   new HashMap<>();

        // QUALITY_MATCH_SCREEN_SIZE maps to 1080p; the screen adjustment in getRecorderProfile
        // then sets the final size.
        qualityByProfile = new EnumMap<>(AudioSource2.class);

        qualityByProfile.put(AudioSource2.QUALITY_MATCH_SCREEN_SIZE, CamcorderProfile.QUALITY_1080P);
        qualityByProfile.put(AudioSource2.QUALITY_1080P, CamcorderProfile.QUALITY_1080P);
        qualityByProfile.put(AudioSource2.QUALITY_720P, CamcorderProfile.QUALITY_720P);
        qualityByProfile.put(AudioSource2.QUALITY_480P, CamcorderProfile.QUALITY_480P);

        bitRateByQuality.put(CamcorderProfile.QUALITY_HIGH, 4000000);
        bitRateByQuality.put(CamcorderProfile.QUALITY_1080P, 4000000);
        bitRateByQuality.put(CamcorderProfile.QUALITY_720P, 1500000);
        bitRateByQuality.put(CamcorderProfile.QUALITY_480P, 1200000);
        bitRateByQuality.put(CamcorderProfile.QUALITY_LOW, 400000);
    }

    private static CamcorderProfile findCamcorderProfile(AudioSource2 preferredType)
    {
        Log.d(tag, "getCamCorderProfile Preferred Type : " + preferredType);
        AudioSource2[] values = AudioSource2.values();

        // Tries the preferred constant, then each one declared after it, skipping those with no
        // mapping or no device support.
        int startIndex = preferredType.ordinal();
        for (int index = startIndex; index < values.length; index++)
        {
            AudioSource2 value = values[index];
            Integer indexProfile = (Integer)qualityByProfile.get(value);
            if ((indexProfile != null) && (CamcorderProfile.hasProfile(indexProfile)))
                return CamcorderProfile.get(indexProfile);
        }
        // This is the fallback when nothing matches: quality 0 is CamcorderProfile.QUALITY_LOW.
        return CamcorderProfile.get(0);
    }

    private static int getBitRate(int profileQuality, int defaultValue)
    {
        if (bitRateByQuality.containsKey(profileQuality))
        {
            return bitRateByQuality.get(profileQuality);
        }
        return defaultValue;
    }

    public static RecorderProfile getRecorderProfile(Context context, AudioSource2 preferredType, boolean useMediaProfileBitRate)
    {
        RecorderProfile rp = new RecorderProfile();

        int tw, th;
        Point point;

        Log.d(tag, "getRecorderProfile : " + preferredType);

        CamcorderProfile profile = findCamcorderProfile(preferredType);

        Log.d(tag, "Camcorder profile : " + profile.quality);

        rp = new RecorderProfile();

        point = AndroidUtils.getRealScreenSize(context);

        boolean landscape = AndroidUtils.isLandscape(context);

        // In portrait the profile's width and height are swapped, so both are compared with the
        // screen in the same orientation.
        tw = (landscape) ? profile.videoFrameWidth : profile.videoFrameHeight;
        th = (landscape) ? profile.videoFrameHeight : profile.videoFrameWidth;

        // If the profile frame is smaller than the screen in either dimension, one side is
        // rescaled to the screen's aspect ratio: a landscape 1280x720 profile on a 2400x1080
        // screen gives width 2400 * 720 / 1080 = 1600. Otherwise the screen size is used as is.
        if ((tw < point.x) || (th < point.y))
        {
            if (landscape)
            {
                tw = point.x * th / point.y;
            }
            else
            {
                // Portrait keeps the width: 720 wide on a 1080x2340 screen gives height 2340 * 720
                // / 1080 = 1560.
                th = point.y * tw / point.x;
            }
        }
        else
        {
            tw = point.x;
            th = point.y;

            Log.d(tag, "Setting the screen size : " + point.x + "   " + point.y);
        }

        // Odd sizes are rounded up by one, so 1559 becomes 1560.
        if (tw % 2 != 0)
        {
            tw += 1;
        }
        if (th % 2 != 0)
        {
            th += 1;
        }

        rp.width = tw;
        rp.height = th;

        // The table rate is used by default: qualities missing from the table get 4000000, and the
        // QUALITY_LOW fallback gets 400000.
        if (useMediaProfileBitRate)
            rp.bitRate = profile.videoBitRate;
        else
            rp.bitRate = getBitRate(profile.quality, 4000000);
        rp.frameRate = profile.videoFrameRate;
        rp.quality = profile.quality;

        Log.d(tag, "Bit rate : " + rp.bitRate + " Frame Rate : " + rp.frameRate + " Profile Quality : " + rp.quality + " Width : " + rp.width + " Height : " + rp.height + "  screen size : " + point.x + "   " + point.y);

        return rp;
    }

    public String toString()
    {
        return "Width : " + this.width + " Height : " + this.height + " Bitrate : " + this.bitRate + " FrameRate : " + this.frameRate;
    }
}

// Stand-in for the TikTok OpenSDK's video share object (com.bytedance.sdk.open.tiktok.base), which no registry serves.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class VideoObject {
    public ArrayList<String> mVideoPaths;
}

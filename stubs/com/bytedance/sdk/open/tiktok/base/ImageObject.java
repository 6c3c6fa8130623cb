// Stand-in for the TikTok OpenSDK's image share object (com.bytedance.sdk.open.tiktok.base), which no registry serves.
package com.bytedance.sdk.open.tiktok.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;

    public ImageObject(ArrayList<String> imagePaths) {
        mImagePaths = imagePaths;
    }
}

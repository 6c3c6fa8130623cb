/*
 * Called once per wallpaper job; id and resource match it to its request.
 */
package com.ixtefen.opsysext.media;

import com.ixtefen.opsysext.IOpSysExtCallback;

public interface IWallpaperMgrCallback extends IOpSysExtCallback {
    /// WallpaperMgr.setWallpaper result; errorMsg is "" on success
    void onSetWallpaper(long id, String resource, String errorMsg);
}

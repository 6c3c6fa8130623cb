/*
 * Callback interface for the asynchronous requests that MediaMgr runs on a worker thread. Each
 * method gets back the request id given to the request, so replies can be matched to calls, and a
 * detailed-status string that MediaMgr leaves empty unless it records a failure. The query result
 * sends parallel arrays whose slot i describes the i-th requested identifier.
 */
package com.ixtefen.opsysext.media;

import com.ixtefen.opsysext.IOpSysExtCallback;

public interface IMediaMgrCallback extends IOpSysExtCallback {
    /// MediaMgr.deleteImageFromAlbum result
    void onDeleteImageFromAlbumResult(long requestId, String identifier, boolean result, String outDetailedStatus);

    /// MediaMgr.isImageInAlbum result
    void onIsImageInAlbumResult(long requestId, String identifier, boolean outFileExists, String outDetailedStatus);

    /// MediaMgr.loadImageFromAlbum result
    void onLoadImageFromAlbumResult(long requestId, String identifier, String outFilepath, String outDetailedStatus);
    /**
     * Overload of the load result that carries the image as a byte array rather than a cache-file
     * path.
     */
    void onLoadImageFromAlbumResult(long requestId, String identifier, byte[] outBuffer, String outDetailedStatus);

    /// MediaMgr.queryImagesInAlbum result
    void onQueryImagesInAlbumResult(long requestId, String outDetailedStatus, int outFileCount, String[] outDisplayNames, long[] outSizes, long[] outDateAdded, long[] outDateModified, String[] outMimeTypes, String[] outDescriptions);

    /// MediaMgr.saveImageToAlbum result
    void onSaveImageToAlbumResult(long requestId, String outIdentifier, String outDetailedStatus);
}

/*
 * Mutable record of a web view's URL, load status, progress, title and on-screen position and size
 * that Android can copy through a Parcel. writeToParcel and the Parcel constructor exchange url,
 * five status flags, progress, title, secure, visible, enabled and four floats in one fixed order.
 * history and handle are never written, so a rebuilt copy has an empty history and a null handle.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.WebViewStateCreator;
import app.webview2.WebViewChromeClient;

import java.util.LinkedList;

public final class NavigationState implements Parcelable {

    public String url;
    public boolean loading;
    public boolean finished;
    public boolean failed;
    public boolean cancelled;
    public boolean paused;
    public double progress;
    public String title;
    public boolean secure;
    /**
     * Raw LinkedList, created empty in both constructors and left out of the parcel.
     */
    public final LinkedList history;
    public WebViewChromeClient handle;
    public boolean visible;
    public boolean enabled;
    public float positionX;
    public float positionY;
    public float width;
    public float height;

    /**
     * Defaults: visible and enabled true, the other flags false and progress 0; url, title, handle
     * and the four floats keep Java defaults of null or 0.
     */
    public NavigationState() {
        this.loading = false;
        this.finished = false;
        this.failed = false;
        this.cancelled = false;
        this.paused = false;
        this.progress = 0;
        this.history = new LinkedList<>();
        this.visible = true;
        this.enabled = true;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        destination.writeString(this.url);
        // Each boolean is one byte, 1 or 0; the reader counts any nonzero byte as true.
        destination.writeByte((byte)(this.loading ? 1 : 0));
        destination.writeByte((byte)(this.finished ? 1 : 0));
        destination.writeByte((byte)(this.failed ? 1 : 0));
        destination.writeByte((byte)(this.cancelled ? 1 : 0));
        destination.writeByte((byte)(this.paused ? 1 : 0));
        destination.writeDouble(this.progress);
        destination.writeString(this.title);
        destination.writeByte((byte)(this.secure ? 1 : 0));
        destination.writeByte((byte)(this.visible ? 1 : 0));
        destination.writeByte((byte)(this.enabled ? 1 : 0));
        destination.writeFloat(this.positionX);
        destination.writeFloat(this.positionY);
        destination.writeFloat(this.width);
        destination.writeFloat(this.height);
    }

    public static final Creator<NavigationState> CREATOR = new WebViewStateCreator();

    /**
     * The defaults set first are all overwritten by the reads that follow, except history; reads
     * must mirror writeToParcel's order, because reading a double where a byte was written would
     * shift every later field.
     */
    public NavigationState(Parcel parcel) {
        this.loading = false;
        this.finished = false;
        this.failed = false;
        this.cancelled = false;
        this.paused = false;
        this.progress = 0;
        this.history = new LinkedList<>();
        this.visible = true;
        this.enabled = true;
        this.url = parcel.readString();
        this.loading = parcel.readByte() != 0;
        this.finished = parcel.readByte() != 0;
        this.failed = parcel.readByte() != 0;
        this.cancelled = parcel.readByte() != 0;
        this.paused = parcel.readByte() != 0;
        this.progress = parcel.readDouble();
        this.title = parcel.readString();
        this.secure = parcel.readByte() != 0;
        this.visible = parcel.readByte() != 0;
        this.enabled = parcel.readByte() != 0;
        this.positionX = parcel.readFloat();
        this.positionY = parcel.readFloat();
        this.width = parcel.readFloat();
        this.height = parcel.readFloat();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

}

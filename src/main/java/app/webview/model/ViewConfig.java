/*
 * Parcelable settings record for a view: an int code, a label, four edge coordinates, eight
 * boolean flags and two free strings, tag and extra. The int constructor fills the flag defaults,
 * and the Parcel constructor sets the same defaults and then overwrites every field from the
 * Parcel in the order writeToParcel uses.
 */
package app.webview.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.webview2.IntentHandlerCreator;

public final class ViewConfig implements Parcelable {

    /**
     * Android rebuilds instances through this public static CREATOR field.
     */
    public static final Creator<ViewConfig> CREATOR = new IntentHandlerCreator();
    public int code;
    public String label;
    public float left;
    public float top;
    public float bottom;
    public float right;
    public boolean pinned;
    public boolean visible;
    public boolean expanded;
    public boolean selected;
    public boolean clickable;
    public boolean focusable;
    public boolean enabled;
    public boolean dismissable;
    public String tag;
    public String extra;
    /**
     * Starts with visible, clickable, focusable, enabled and dismissable true and pinned, expanded
     * and selected false; label, tag, extra and the edges stay null or 0.
     */
    public ViewConfig(int code) {
        this.pinned = false;
        this.visible = true;
        this.expanded = false;
        this.selected = false;
        this.clickable = true;
        this.focusable = true;
        this.enabled = true;
        this.dismissable = true;
        this.code = code;
    }
    public ViewConfig(Parcel parcel){
        this.pinned = false;
        this.visible = true;
        this.expanded = false;
        this.selected = false;
        this.clickable = true;
        this.focusable = true;
        this.enabled = true;
        this.dismissable = true;
        this.code = parcel.readInt();
        this.label = parcel.readString();
        this.left = parcel.readFloat();
        this.top = parcel.readFloat();
        // Edges travel as left, top, right, bottom, not in field declaration order; writeToParcel
        // uses the same sequence, so both must change together.
        this.right = parcel.readFloat();
        this.bottom = parcel.readFloat();
        // A byte of 1 is written for true, and any nonzero byte reads as true.
        this.pinned = parcel.readByte() != 0;
        this.visible = parcel.readByte() != 0;
        this.expanded = parcel.readByte() != 0;
        this.selected = parcel.readByte() != 0;
        this.clickable = parcel.readByte() != 0;
        this.focusable = parcel.readByte() != 0;
        this.enabled = parcel.readByte() != 0;
        this.dismissable = parcel.readByte() != 0;
        this.tag = parcel.readString();
        this.extra = parcel.readString();
    }

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // Layout: one int, one string, four floats, eight flag bytes, then two strings.
        destination.writeInt(code);
        destination.writeString(label);
        destination.writeFloat(left);
        destination.writeFloat(top);
        destination.writeFloat(right);
        destination.writeFloat(bottom);
        destination.writeByte((byte) (pinned ? 1 : 0));
        destination.writeByte((byte) (visible ? 1 : 0));
        destination.writeByte((byte) (expanded ? 1 : 0));
        destination.writeByte((byte) (selected ? 1 : 0));
        destination.writeByte((byte) (clickable ? 1 : 0));
        destination.writeByte((byte) (focusable ? 1 : 0));
        destination.writeByte((byte) (enabled ? 1 : 0));
        destination.writeByte((byte) (dismissable ? 1 : 0));
        destination.writeString(tag);
        destination.writeString(extra);
    }

}

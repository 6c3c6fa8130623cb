/*
 * Marks shareable content that can travel in a Parcel, with isValid telling whether it carries
 * enough to share.
 */
package com.ixtefen.android.share.model;

import android.os.Parcelable;

public interface ShareContent extends Parcelable {

    boolean isValid();

}

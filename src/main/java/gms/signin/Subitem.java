/*
 * Parcelable view of a caption, level, detail and summary.
 */
package gms.signin;

import android.os.Parcelable;

public interface Subitem extends Parcelable {
    String getCaption();

    int getLevel();

    String getDetail();

    String getSummary();
}

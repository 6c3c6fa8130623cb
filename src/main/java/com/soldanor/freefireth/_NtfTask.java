/*
 * Holds one scheduled, optionally repeating notification and can be carried in a Parcel.
 * writeToParcel and the Parcel constructor must read and write the ten fields in the same order
 * and types, or the fields shift. IsExpired and NextTime compare the schedule with the current
 * clock.
 */
package com.soldanor.freefireth;

import android.os.Parcel;
import android.os.Parcelable;

class _NtfTask implements Parcelable {
	public int		notification_id;		// Notification ID

	public long		time_ms;				// Schedule time of the first notification
	public int		repeat_times;			// Number of repeating notification
	public int		repeat_interval_ms;		// Repeating interval in milliseconds

	public String	title;					// Notification title
	public String	content;				// Notification content
	public String	uri;					// Notification URI
	public String	channel_id;				// Notification channel ID
	public int		notify_type;			// Notification type
	public String	guid;					// Notification GUID

	public _NtfTask() {

	}

	public _NtfTask(Parcel in) {
		notification_id			= in.readInt();

		time_ms					= in.readLong();
		repeat_times			= in.readInt();
		repeat_interval_ms		= in.readInt();

		title					= in.readString();
		content					= in.readString();
		uri						= in.readString();
		channel_id				= in.readString();
		notify_type				= in.readInt();
		guid					= in.readString();
	}

	public boolean IsExpired() {
		// The long cast keeps the product from overflowing int; start 1000, 3 repeats and 500 ms
		// give a last firing at 2500.
		long latest_time_ms = time_ms + (long) repeat_times * repeat_interval_ms;

		return System.currentTimeMillis() > latest_time_ms;
	}

	public long NextTime() {
		// -1 means no firing is left.
		if ( IsExpired() )
			return -1;

		if ( System.currentTimeMillis() < time_ms )
			return time_ms;

		// Rounds elapsed time up to whole intervals: start 1000, interval 500 and now 1700 give
		// ceil(700/500) = 2, so 2000.
		return time_ms + ((long) Math.ceil((double) (System.currentTimeMillis() - time_ms) / (double) repeat_interval_ms)) * repeat_interval_ms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(notification_id);

		dest.writeLong(time_ms);
		dest.writeInt(repeat_times);
		dest.writeInt(repeat_interval_ms);

		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(uri);
		dest.writeString(channel_id);
		dest.writeInt(notify_type);
		dest.writeString(guid);
	}

	public static final Parcelable.Creator<_NtfTask> CREATOR = new Parcelable.Creator<_NtfTask>() {
		public _NtfTask createFromParcel(Parcel in) {
			return new _NtfTask(in);
		}

		public _NtfTask[] newArray(int size) {
			return new _NtfTask[size];
		}
	};
}

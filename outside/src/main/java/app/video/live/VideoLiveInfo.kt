package app.video.live

import toggle.ToggleState
import com.google.gson.annotations.SerializedName

/**
 * Video live info
 */
class VideoLiveInfo {
    /**
     * Returns whether this VideoLiveInfo and the specified [other] video live info are equal.
     * @param other the object to be compared for equality.
     * @return true if both video live info have the same fields, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        // Compares the same two fields that hashCode combines, so equal instances always get equal
        // hash codes.
        if (this === other) return true
        if (other !is VideoLiveInfo) return false
        if (this.enabled != other.enabled) return false
        return this.isNotificationsBlocked == other.isNotificationsBlocked
    }

    /**
     * Returns the hash code of this video info.
     */
    override fun hashCode(): Int {
        // enabled is lateinit. If Gson left it unset because the JSON had no "enabled" key, this,
        // equals and toString all throw.
        var result = enabled.hashCode()
        // A null isNotificationsBlocked contributes 0 to the hash.
        result = 31 * result + (isNotificationsBlocked?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns a string representation of this video info.
     */
    override fun toString(): String {
        return "VideoLiveInfo(enabled=$enabled, isNotificationsBlocked=$isNotificationsBlocked)"
    }

    /**
     * Whether is video live enabled
     */
    @SerializedName("enabled")
    private lateinit var enabled: ToggleState

    /**
     * Whether is notifications blocked
     */
    @SerializedName("is_notifications_blocked")
    private var isNotificationsBlocked: ToggleState? = null
}

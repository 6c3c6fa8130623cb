package app.video.live

import toggle.ToggleFlag
import com.google.gson.annotations.SerializedName

/**
 * Video live settings DTO
 *
 * @property canRewind Whether the video can be rewound
 * @property isEndless Whether video is endless
 * @property maxDuration Max duration of the video
 * @property isClipsLive Whether video is clips live
 */
data class VideoLiveSettingsDto(
    @SerializedName("can_rewind")
    private val canRewind: ToggleFlag? = null,

    @SerializedName("is_endless")
    private val isEndless: ToggleFlag? = null,

    @SerializedName("max_duration")
    private val maxDuration: Int? = null,

    @SerializedName("is_clips_live")
    private val isClipsLive: ToggleFlag? = null
)

package com.twitter.sdk.android.core.services

import I7.b_2
import K7.a_2
import K7.f_2
import K7.l_2
import K7.o_2
import K7.q_2
import K7.s_2
import K7.t_2
import W6.C_2
import W6.C_2.a_2.j
import com.twitter.sdk.android.core.TwitterApiException
import com.twitter.sdk.android.core.models.PostTweetResponse
import com.twitter.sdk.android.core.models.TweetContent
import media.DataEnvelope
import media.MediaInfo
import media.MediaInitRequest

/**
 * Service interface for Twitter API v2 media and tweet endpoints.
 */
interface MediaServiceV2 {


    /**
     * Initiate a chunked media upload.
     *
     * POST /2/media/upload/initialize
     */
    @o_2("/2/media/upload/initialize")
    fun initMedia(
        @a_2 request: MediaInitRequest,
    ): b_2<DataEnvelope<MediaInfo>>

    /**
     * Upload a chunk of media data.
     *
     * POST /2/media/upload/{id}/append
     */
    @l_2
    @o_2("/2/media/upload/{id}/append")
    fun appendMedia(
        @s_2("id") mediaId: String,
        @q_2("media") mediaBody: C_2,
        @q_2("segment_index") segmentIndex: C_2,
    ): b_2<Unit>

    /**
     * Finalize a chunked media upload.
     *
     * POST /2/media/upload/{id}/finalize
     */
    @o_2("/2/media/upload/{id}/finalize")
    fun finalizeMedia(
        @s_2("id") mediaId: String,
    ): b_2<DataEnvelope<MediaInfo>>

    /**
     * Check status of a media upload.
     *
     * GET /2/media/upload?command=STATUS&media_id={media_id}
     */
    @f_2("/2/media/upload")
    fun checkMediaStatus(
        @t_2("command") command: String = "STATUS",
        @t_2("media_id") mediaId: String,
    ): b_2<DataEnvelope<MediaInfo>>

    /**
     * Post a tweet using API v2.
     *
     * POST /2/tweets
     */
    @o_2("/2/tweets")
    fun postTweet(
        @a_2 content: TweetContent,
    ): b_2<DataEnvelope<PostTweetResponse>>

    /**
     * Extension functions that execute the calls synchronously and unwrap their results.
     */
    companion object {

        fun MediaServiceV2.appendMediaUpload(
            mediaId: String,
            mediaBody: C_2,
            index: Int,
        ): Result<Unit> {
            // The segment index is sent as its decimal text, so index 3 goes out as "3".
            return appendMedia(
                mediaId = mediaId,
                mediaBody = mediaBody,
                segmentIndex = "$index".j()
            ).runCall { }
        }

        // Only media_id is supplied here; command keeps its default "STATUS".
        fun MediaServiceV2.checkMediaUploadStatus(mediaId: String): Result<MediaInfo> {
            val call = checkMediaStatus(
                mediaId = mediaId,
            )

            return call.runCall { envelope ->
                envelope.data
            }
        }

        fun MediaServiceV2.finalizeMediaUpload(mediaId: String): Result<MediaInfo> {
            val call = finalizeMedia(mediaId)

            return call.runCall { envelope -> envelope.data }
        }

        fun MediaServiceV2.initMediaUpload(
            mediaType: String,
            mediaSize: Long,
            mediaCategory: String,
        ): Result<MediaInfo> {
            return initMedia(
                request = MediaInitRequest(
                    mediaCategory = mediaCategory,
                    mediaType = mediaType,
                    totalBytes = mediaSize
                )
            ).runCall { it.data }
        }

        // The nullable type never yields null in a success, since runCall turns null data into a
        // failure.
        fun MediaServiceV2.postTweet(
            text: String,
            inReplyTo: String?,
        ): Result<PostTweetResponse?> {
            val cal = postTweet(TweetContent(text, inReplyTo))

            return cal.runCall { (it).data }
        }

        /**
         * Executes the call; an unsuccessful response, a missing body or a null mapped value
         * ends in a failed [Result].
         */
        private fun <T : Any, R : Any> b_2<T>.runCall(function: (T) -> R?): Result<R> {
            val twitterCall = this
            // runCatching also captures anything thrown by j(), so these helpers return failures
            // instead of throwing.
            return runCatching {
                val response = twitterCall.j()

                // When f() is false, the response is wrapped in a TwitterApiException and returned
                // as a failure.
                if (response.f().not()) throw TwitterApiException(response)

                // A null body fails too, even for appendMediaUpload, whose mapping ignores the
                // body.
                val body = response.a() ?: throw TwitterApiException(response)

                // A null mapping result counts as failure, so a successful Result never holds
                // null.
                return@runCatching function.invoke(body)
                    ?: throw TwitterApiException(response)
            }
        }


    }
}

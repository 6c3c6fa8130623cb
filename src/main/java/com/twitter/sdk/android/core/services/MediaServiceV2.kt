package com.twitter.sdk.android.core.services

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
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
    @POST("/2/media/upload/initialize")
    fun initMedia(
        @Body request: MediaInitRequest,
    ): Call<DataEnvelope<MediaInfo>>

    /**
     * Upload a chunk of media data.
     *
     * POST /2/media/upload/{id}/append
     */
    @Multipart
    @POST("/2/media/upload/{id}/append")
    fun appendMedia(
        @Path("id") mediaId: String,
        @Part("media") mediaBody: RequestBody,
        @Part("segment_index") segmentIndex: RequestBody,
    ): Call<Unit>

    /**
     * Finalize a chunked media upload.
     *
     * POST /2/media/upload/{id}/finalize
     */
    @POST("/2/media/upload/{id}/finalize")
    fun finalizeMedia(
        @Path("id") mediaId: String,
    ): Call<DataEnvelope<MediaInfo>>

    /**
     * Check status of a media upload.
     *
     * GET /2/media/upload?command=STATUS&media_id={media_id}
     */
    @GET("/2/media/upload")
    fun checkMediaStatus(
        @Query("command") command: String = "STATUS",
        @Query("media_id") mediaId: String,
    ): Call<DataEnvelope<MediaInfo>>

    /**
     * Post a tweet using API v2.
     *
     * POST /2/tweets
     */
    @POST("/2/tweets")
    fun postTweet(
        @Body content: TweetContent,
    ): Call<DataEnvelope<PostTweetResponse>>

    /**
     * Extension functions that execute the calls synchronously and unwrap their results.
     */
    companion object {

        fun MediaServiceV2.appendMediaUpload(
            mediaId: String,
            mediaBody: RequestBody,
            index: Int,
        ): Result<Unit> {
            // The segment index is sent as its decimal text, so index 3 goes out as "3".
            return appendMedia(
                mediaId = mediaId,
                mediaBody = mediaBody,
                segmentIndex = "$index".toRequestBody()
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
        private fun <T : Any, R : Any> Call<T>.runCall(function: (T) -> R?): Result<R> {
            val twitterCall = this
            // runCatching also captures anything thrown by execute(), so these helpers return failures
            // instead of throwing.
            return runCatching {
                val response = twitterCall.execute()

                // When isSuccessful() is false, the response is wrapped in a TwitterApiException and returned
                // as a failure.
                if (response.isSuccessful().not()) throw TwitterApiException(response)

                // A null body fails too, even for appendMediaUpload, whose mapping ignores the
                // body.
                val body = response.body() ?: throw TwitterApiException(response)

                // A null mapping result counts as failure, so a successful Result never holds
                // null.
                return@runCatching function.invoke(body)
                    ?: throw TwitterApiException(response)
            }
        }


    }
}

/*
 * Exercises MediaServiceV2's companion upload helpers against a test server; each helper returns a
 * Kotlin Result. The media id from the init call threads through append, finalize and status. The
 * first test walks the whole chunked flow and then a post. The second shows that failures come
 * back as the SDK's API exception inside the Result rather than being thrown.
 */
package com.twitter.sdk.android.core.services

import com.twitter.sdk.android.core.TwitterApiException
import com.twitter.sdk.android.core.services.MediaServiceV2.Companion.appendMediaUpload
import com.twitter.sdk.android.core.services.MediaServiceV2.Companion.checkMediaUploadStatus
import com.twitter.sdk.android.core.services.MediaServiceV2.Companion.finalizeMediaUpload
import com.twitter.sdk.android.core.services.MediaServiceV2.Companion.initMediaUpload
import com.twitter.sdk.android.core.services.MediaServiceV2.Companion.postTweet
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MediaServiceV2Test {
    /**
     * One server and one Retrofit service per test instance, with Gson turning the JSON replies
     * into the response types.
     */
    private val service = Retrofit.Builder().baseUrl(StandInServer.start().url())
        .addConverterFactory(GsonConverterFactory.create()).build().create(MediaServiceV2::class.java)

    @Test
    fun uploadsInChunksThenPosts() {
        val clip = "0123456789abcdef".toByteArray()
        val media = service.initMediaUpload("video/mp4", clip.size.toLong(), "tweet_video").getOrThrow()
        // Two chunks, bytes 0 to 9 as segment 0 and bytes 10 to 15 as segment 1; finalize then
        // reports 10 + 6 = 16, the total declared at init.
        assertTrue(service.appendMediaUpload(media.id, clip.copyOfRange(0, 10).toRequestBody(), 0).isSuccess)
        assertTrue(service.appendMediaUpload(media.id, clip.copyOfRange(10, 16).toRequestBody(), 1).isSuccess)
        assertEquals(16L, service.finalizeMediaUpload(media.id).getOrThrow().size)
        assertEquals("succeeded", service.checkMediaUploadStatus(media.id).getOrThrow().processingInfo?.state)
        assertEquals("My best match", service.postTweet("My best match", null).getOrThrow()?.text)
    }

    @Test
    fun anUnfinishedUploadFailsWithTheApiError() {
        val media = service.initMediaUpload("image/png", 8, "tweet_image").getOrThrow()
        // Finalizing with no chunk appended fails, and so does asking the status of an id that was
        // never created.
        assertTrue(service.finalizeMediaUpload(media.id).exceptionOrNull() is TwitterApiException)
        assertTrue(service.checkMediaUploadStatus("no-such-id").exceptionOrNull() is TwitterApiException)
    }
}

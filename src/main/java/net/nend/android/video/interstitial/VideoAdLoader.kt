/*
 * Shared loading logic for video ads: it builds the request, fetches an ad, caches it on disk and
 * reports the outcome on the main thread. One job field holds the current load. Subclasses assign
 * it before starting, notifyOnCompletion attaches delivery to it, checkLoading reads its state,
 * and cancelLoading cancels and clears it.
 */
package net.nend.android.video.interstitial

import android.content.Context
import android.text.TextUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.nend.android.internal.ads.video.VideoAd
import net.nend.android.internal.errors.AdLoadException
import net.nend.android.internal.networks.AdLoaderBase
import net.nend.android.internal.networks.AdRequest
import net.nend.android.internal.utilities.ConsoleLogger
import net.nend.android.internal.utilities.Logger
import net.nend.android.internal.utilities.network.VideoAdRequestCallback
import net.nend.android.internal.utilities.video.callbacks.VideoAdCallback

/**
 * The non-null assertion throws if context is null.
 */
internal open class VideoAdLoader(context: Context?) : AdLoaderBase(context!!) {
    protected var job: Job? = null

    override fun createRequest(spotId: Int, apiKey: String, mediationName: String): AdRequest.Builder<*> = VideoAdRequest.Builder()
        .setSpotId(spotId)
        .setApiKey(apiKey)
        .setMediationName(mediationName)

    @Throws(IOException::class, AdLoadException::class)
    protected suspend fun <V : VideoAd> cacheAd(spotId: Int, apiKey: String, userId: String?, mediationName: String?, callback: VideoAdRequestCallback<V>): V {
        // Only a weak reference to the context is kept, so this throws IllegalStateException once
        // it has been collected, and the runCatching in the caller turns that into an error
        // result.
        val context = contextWeakReference.get() ?: throw IllegalStateException("Context is null")
        return requestAd(spotId, apiKey, userId, mediationName, callback).run {
            Logger.log("ApiResponseTimeEvent", System.currentTimeMillis() - startTime)
            // TextUtils.isEmpty is true for null as well as for empty, so an ad without a video
            // URL goes through cacheOther. Whichever cache call runs supplies the returned ad.
            if (TextUtils.isEmpty(videoUrl)) {
                cacheManager.cacheOther(this, context)
            } else {
                cacheManager.cacheVideo(this, context)
            }
        }
    }

    fun <AD : VideoAd> notifyOnCompletion(result: Result<AD>, callback: VideoAdCallback<AD>) {
        // Delivery waits for the job to finish and then switches to the main thread. If job is
        // null, for example after cancelLoading, the callback is never invoked.
        job?.invokeOnCompletion {
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    result.onSuccess(callback::onAdLoaded)
                    result.onFailure(callback::onError)
                }
            }
        }
    }

    fun checkLoading(isPlaying: Boolean): Boolean {
        // While a job exists, only its completion state decides the result and isPlaying is
        // ignored: a finished job with isPlaying true returns false.
        job?.also {
            ConsoleLogger.d("Ex loading of NendAdNativeVideo is not completed yet.")
            return it.isCompleted.not()
        } ?: run {
            if (isPlaying) {
                ConsoleLogger.d("NendAdVideo is playing.")
                return true
            }
        }
        return false
    }

    fun cancelLoading() {
        job?.also {
            if (it.isActive) {
                it.cancel()
            }
        }
        // Clearing the field lets a later checkLoading fall back to isPlaying.
        job = null
    }

    fun saveAdToCache(ad: VideoAd) {
        if (!TextUtils.isEmpty(ad.cacheDirectoryPath)) {
            // The ad is saved to the shared cache before the directory at its cacheDirectoryPath
            // is deleted.
            VideoAdCacheManager.cache.save(ad)
            cacheManager.deleteCache(ad.cacheDirectoryPath)
        }
    }
}

/*
 * Loads an interstitial video ad on a background coroutine and, when that load fails and full
 * board details are supplied, loads a full board ad in its place. cacheVideoAd starts a lazily
 * launched job kept in the inherited job field. That job runs cacheAd on the IO dispatcher, with
 * JsonAdParser turning the server JSON into an InterstitialVideoAd, and reports the outcome
 * through notifyOnCompletion. The fallback turns NendAdFullBoardLoader's callback API into a
 * suspend call through FullBoardCallback, which resumes that call with the wrapped ad or with a
 * FAILED_AD_FALLBACK exception.
 */
package net.nend.android.video.interstitial

import android.content.Context
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdFullBoard.FullBoardAdListener
import net.nend.android.NendAdFullBoardLoader
import net.nend.android.NendAdFullBoardLoader.FullBoardAdError
import net.nend.android.internal.ads.video.InterstitialVideoAd
import net.nend.android.internal.exceptions.VideoAdClientException
import net.nend.android.internal.networks.parser.ResponseParserBase
import net.nend.android.internal.utilities.ConsoleLogger
import net.nend.android.internal.utilities.Logger
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import net.nend.android.internal.utilities.video.callbacks.VideoAdCallback
import org.json.JSONObject

internal class InterstitialAdLoader(
    private val context: Context,
) : VideoAdLoader(context) {
    /**
     * Resumes the continuation from loadFullBoardAd; context, spotId and apiKey are accepted but
     * not stored.
     */
    class FullBoardCallback(
        private val continuation: Continuation<InterstitialVideoAd>,
        context: Context,
        spotId: Int,
        apiKey: String,
        private val listener: FullBoardAdListener,
    ) : NendAdFullBoardLoader.Callback {
        override fun onFailure(error: FullBoardAdError) {
            // The FullBoardAdError detail is dropped, so the caller only ever sees
            // FAILED_AD_FALLBACK.
            continuation.resumeWithException(VideoAdClientException(NendVideoAdClientError.FAILED_AD_FALLBACK))
        }

        override fun onSuccess(ad: NendAdFullBoard) {
            // The listener is attached before resuming, so the full board ad that is handed back
            // already reports its events to it.
            ad.setAdListener(listener)
            continuation.resume(InterstitialVideoAd.createFromFullBoard(ad))
        }
    }

    private val parser = JsonAdParser()

    class JsonAdParser : ResponseParserBase<InterstitialVideoAd>() {
        /**
         * Parse from server response JSON.
         *
         * @param json Source ad json.
         * @return InterstitialVideoAd
         */
        override fun parse(json: JSONObject): InterstitialVideoAd {
            Logger.log("JsonResponseEvent", json)
            return InterstitialVideoAd.create(json)
        }
    }

    fun cacheVideoAd(
        spotId: Int,
        apiKey: String,
        videoId: String?,
        userId: String?,
        fullBoardSpotId: Int,
        fullBoardApiKey: String?,
        listener: FullBoardAdListener?,
        callback: VideoAdCallback<InterstitialVideoAd>,
    ) {
        // With LAZY start the job is assigned to job before any of its code runs; job?.start()
        // below then begins it.
        job = GlobalScope.launch(start = CoroutineStart.LAZY) {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    cacheAd(spotId, apiKey, videoId, userId, parser)
                }
            }
            result.onSuccess {
                notifyOnCompletion(result, callback)
            }
            result.onFailure {
                // If Interstitial Ad failure and full board details are not provided, return the failure.
                if (fullBoardSpotId <= 0 || TextUtils.isEmpty(fullBoardApiKey)) {
                    ConsoleLogger.log("You can use fallback option at Interstitial Ad. Let's check the wiki.")
                    notifyOnCompletion(result, callback)
                } else {
                    ConsoleLogger.log("Failed to load Interstitial Ad. Fallback full board ad.")
                    handleFallback(fullBoardSpotId, fullBoardApiKey, listener, callback)
                }
            }
        }
        job?.start()
    }

    private suspend fun handleFallback(
        spotId: Int,
        apiKey: String?,
        listener: FullBoardAdListener?,
        callback: VideoAdCallback<InterstitialVideoAd>,
    ) {
        // apiKey is non-null here because TextUtils.isEmpty treats null as empty. listener is not
        // checked, so a null listener throws inside runCatching and is reported as a failure.
        val fallbackResult = runCatching { loadFullBoardAd(context, spotId, apiKey!!, listener!!) }
        notifyOnCompletion(fallbackResult, callback)
    }

    @VisibleForTesting
    suspend fun loadFullBoardAd(
        context: Context,
        spotId: Int,
        apiKey: String,
        listener: FullBoardAdListener,
    ): InterstitialVideoAd = suspendCoroutine { continuation ->
        val loader = NendAdFullBoardLoader(context, spotId, apiKey)
        loader.loadAd(FullBoardCallback(continuation, context, spotId, apiKey, listener))
    }
}

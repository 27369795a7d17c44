/*
 * Loads a rewarded video ad in the background. A lazily started coroutine runs the shared caching
 * step on the IO dispatcher, using a parser that logs the JSON response and builds a
 * RewardedVideoAd from it. It then hands the outcome to the inherited notifier.
 */
package net.nend.android.video.interstitial

import android.content.Context
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.nend.android.internal.ads.video.RewardedVideoAd
import net.nend.android.internal.networks.parser.ResponseParserBase
import net.nend.android.internal.utilities.Logger
import net.nend.android.internal.utilities.video.callbacks.VideoAdCallback
import org.json.JSONObject

internal class RewardedAdLoader(context: Context?) : VideoAdLoader(context) {
    private val responseParser: ResponseParserBase<RewardedVideoAd> = AdResponseParser()

    fun cacheVideoAd(spotId: Int, apiKey: String, userId: String?, mediationName: String?, callback: VideoAdCallback<RewardedVideoAd>) {
        // Starting lazily assigns the job field before the body runs, so notifyOnCompletion inside
        // it attaches to this job rather than to null or an earlier one.
        job = GlobalScope.launch(start = CoroutineStart.LAZY) {
            val result = withContext(Dispatchers.IO) {
                // Any exception from the request or the caching becomes a failure Result, which
                // later goes to onError.
                runCatching {
                    cacheAd(spotId, apiKey, userId, mediationName, responseParser)
                }
            }
            notifyOnCompletion(result, callback)
        }
        job?.start()
    }

    private class AdResponseParser : ResponseParserBase<RewardedVideoAd>() {
        override fun parse(json: JSONObject): RewardedVideoAd {
            Logger.log("JsonResponseEvent", json)
            return RewardedVideoAd.create(json)
        }
    }
}

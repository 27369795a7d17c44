// Stand-in for the SDK's full-board loader: reads its ad from the ad URL the way AdLoaderBase does.
package net.nend.android

import android.content.Context
import java.net.URLEncoder
import net.nend.android.internal.errors.AdLoadException
import net.nend.android.internal.networks.AdLoaderBase

class NendAdFullBoardLoader(context: Context, private val spotId: Int, private val apiKey: String) {
    enum class FullBoardAdError { FAILED_AD_REQUEST }

    interface Callback {
        fun onSuccess(ad: NendAdFullBoard)

        fun onFailure(error: FullBoardAdError)
    }

    /**
     * Fetches the ad and calls the callback before returning, on the calling thread, unlike the
     * SDK's loader, which reports back later.
     */
    fun loadAd(callback: Callback) {
        val json = try {
            AdLoaderBase.fetchAd("?spot=$spotId&apikey=${URLEncoder.encode(apiKey, "UTF-8")}&type=fullboard")
        } catch (e: AdLoadException) {
            return callback.onFailure(FullBoardAdError.FAILED_AD_REQUEST)
        }
        callback.onSuccess(NendAdFullBoard(json.getJSONObject("ad")))
    }
}

// Stand-in for the SDK's interstitial video ad: built from the server's JSON or wrapping a full-board ad.
package net.nend.android.internal.ads.video

import net.nend.android.NendAdFullBoard
import org.json.JSONObject

class InterstitialVideoAd private constructor(ad: JSONObject?, val fullBoardAd: NendAdFullBoard?) : VideoAd(ad) {
    companion object {
        fun create(json: JSONObject) = InterstitialVideoAd(json.getJSONObject("ad"), null)

        fun createFromFullBoard(ad: NendAdFullBoard) = InterstitialVideoAd(null, ad)
    }
}

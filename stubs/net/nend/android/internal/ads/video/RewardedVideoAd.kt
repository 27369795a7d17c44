// Stand-in for the SDK's rewarded video ad, built from the server's JSON.
package net.nend.android.internal.ads.video

import org.json.JSONObject

class RewardedVideoAd private constructor(ad: JSONObject) : VideoAd(ad) {
    companion object {
        fun create(json: JSONObject) = RewardedVideoAd(json.getJSONObject("ad"))
    }
}

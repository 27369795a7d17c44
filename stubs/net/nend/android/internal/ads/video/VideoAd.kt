// Stand-in for the SDK's video ad: the "ad" object of the server's JSON and where its files are cached.
package net.nend.android.internal.ads.video

import org.json.JSONObject

open class VideoAd(ad: JSONObject?) {
    val videoUrl: String? = ad?.optString("videoUrl")
    var cacheDirectoryPath: String? = null
}

/*
 * The query string is built once from a spot, an API key and a mediation name, with the two
 * strings URL-encoded. Requests are made only through the Builder.
 */
package net.nend.android.video.interstitial

import java.net.URLEncoder
import net.nend.android.internal.networks.AdRequest

/**
 * A video ad request: its spot, API key and mediation name, sent as the query.
 */
internal class VideoAdRequest private constructor(spotId: Int, apiKey: String, mediationName: String) : AdRequest() {
    /**
     * Spot comes first and is followed by "&". For example, spot 1, key "a b" and an empty name
     * give "?spot=1&apikey=a+b&mediation=".
     */
    override val query = "?spot=$spotId&apikey=${encode(apiKey)}&mediation=${encode(mediationName)}"

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Fields left unset keep their defaults, so a bare build() gives spot 0 with an empty key and
     * an empty name.
     */
    class Builder : AdRequest.Builder<VideoAdRequest>() {
        private var spotId = 0
        private var apiKey = ""
        private var mediationName = ""

        fun setSpotId(spotId: Int) = apply { this.spotId = spotId }

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun setMediationName(mediationName: String) = apply { this.mediationName = mediationName }

        override fun build() = VideoAdRequest(spotId, apiKey, mediationName)
    }
}

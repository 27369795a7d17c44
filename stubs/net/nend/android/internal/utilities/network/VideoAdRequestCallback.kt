// Stand-in for the SDK's request callback: turns the server's JSON answer into an ad.
package net.nend.android.internal.utilities.network

import org.json.JSONObject

interface VideoAdRequestCallback<V> {
    fun parse(json: JSONObject): V
}

// Stand-in for the SDK's ad loader base: asks the URL that the system property ad.server.url names for the ad JSON.
package net.nend.android.internal.networks

import android.content.Context
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import net.nend.android.internal.ads.video.VideoAd
import net.nend.android.internal.errors.AdLoadException
import net.nend.android.internal.utilities.network.VideoAdRequestCallback
import org.json.JSONObject

abstract class AdLoaderBase(context: Context) {
    protected val contextWeakReference = WeakReference(context)
    protected val cacheManager = CacheManager()
    protected var startTime = 0L

    protected abstract fun createRequest(spotId: Int, apiKey: String, mediationName: String): AdRequest.Builder<*>

    protected fun <V> requestAd(spotId: Int, apiKey: String, userId: String?, mediationName: String?, callback: VideoAdRequestCallback<V>): V {
        startTime = System.currentTimeMillis()
        val query = createRequest(spotId, apiKey, mediationName ?: "").build().query
        return callback.parse(fetchAd(if (userId.isNullOrEmpty()) query else query + "&uid=" + URLEncoder.encode(userId, "UTF-8")))
    }

    /** Keeps ads: a video is copied into its own directory under the context's cache dir. */
    class CacheManager {
        fun <V : VideoAd> cacheVideo(ad: V, context: Context): V {
            val dir = File(context.cacheDir, "video/" + UUID.randomUUID())
            try {
                dir.mkdirs()
                val url = URL(ad.videoUrl)
                url.openStream().use { input -> File(dir, File(url.path).name.ifEmpty { "video" }).outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                dir.deleteRecursively()
                throw AdLoadException("Failed to cache the video: $e")
            }
            ad.cacheDirectoryPath = dir.path
            return ad
        }

        fun <V : VideoAd> cacheOther(ad: V, context: Context): V = ad

        fun deleteCache(path: String?) {
            path?.let { File(it).deleteRecursively() }
        }
    }

    companion object {
        const val URL_PROPERTY = "ad.server.url"

        /** The JSON answer to the query; a failed request, an error answer or no "ad" throws AdLoadException. */
        fun fetchAd(query: String): JSONObject {
            val base = System.getProperty(URL_PROPERTY) ?: throw AdLoadException("$URL_PROPERTY is not set")
            val json = try {
                JSONObject(URL(base + query).readText())
            } catch (e: Exception) {
                throw AdLoadException("Failed ad request: $e")
            }
            if (json.has("error")) throw AdLoadException(json.getString("error"))
            if (!json.has("ad")) throw AdLoadException("No ad")
            return json
        }
    }
}

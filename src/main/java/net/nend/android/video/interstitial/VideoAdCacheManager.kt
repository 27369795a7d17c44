package net.nend.android.video.interstitial

import java.io.File
import net.nend.android.internal.ads.video.VideoAd

/**
 * Keeps saved ads' cached files: each ad's cache directory is copied into "saved" beside the
 * directory that holds it, so the loader's own copy can then be deleted.
 */
internal class VideoAdCacheManager {
    fun save(ad: VideoAd) {
        val dir = File(ad.cacheDirectoryPath!!)
        dir.copyRecursively(File(dir.parentFile!!.parentFile, "saved/" + dir.name), overwrite = true)
    }

    companion object {
        val cache = VideoAdCacheManager()
    }
}

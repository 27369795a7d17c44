// Stand-in for the SDK's video ad callback: receives the loaded ad or the error.
package net.nend.android.internal.utilities.video.callbacks

interface VideoAdCallback<AD> {
    fun onAdLoaded(ad: AD)

    fun onError(error: Throwable)
}

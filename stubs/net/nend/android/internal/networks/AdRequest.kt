// Stand-in for the SDK's ad request: the query that AdLoaderBase sends to the ad URL.
package net.nend.android.internal.networks

abstract class AdRequest {
    abstract val query: String

    abstract class Builder<T : AdRequest> {
        abstract fun build(): T
    }
}

// Stand-in for the SDK's client-side video ad error codes.
package net.nend.android.internal.utilities.video

enum class NendVideoAdClientError { FAILED_AD_FALLBACK }

// Stand-in for the SDK's client-side video ad error, carrying its error code.
package net.nend.android.internal.exceptions

import net.nend.android.internal.utilities.video.NendVideoAdClientError

class VideoAdClientException(val error: NendVideoAdClientError) : Exception(error.name)

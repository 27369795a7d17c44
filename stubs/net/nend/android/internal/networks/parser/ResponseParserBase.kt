// Stand-in for the SDK's response parser base: a request callback that parses the ad JSON.
package net.nend.android.internal.networks.parser

import net.nend.android.internal.utilities.network.VideoAdRequestCallback

abstract class ResponseParserBase<V> : VideoAdRequestCallback<V>

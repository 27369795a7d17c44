// Stand-in for the SDK's event logger: writes each event to the Android log.
package net.nend.android.internal.utilities

import android.util.Log

object Logger {
    fun log(event: String, value: Any?) {
        Log.d("AdEvent", "$event: $value")
    }
}

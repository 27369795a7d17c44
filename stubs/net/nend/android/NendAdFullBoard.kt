// Stand-in for the SDK's full-board ad: keeps the ad JSON that its loader read and the listener set on it.
package net.nend.android

import org.json.JSONObject

class NendAdFullBoard(private val ad: JSONObject) {
    interface FullBoardAdListener

    private var listener: FullBoardAdListener? = null

    fun setAdListener(listener: FullBoardAdListener) {
        this.listener = listener
    }
}

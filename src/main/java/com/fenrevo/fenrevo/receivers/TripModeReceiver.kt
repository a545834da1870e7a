/*
 * Forwards each result this ResultReceiver gets to the current ResultListener; results that arrive
 * while no listener is set are dropped.
 */
package com.fenrevo.fenrevo.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class TripModeReceiver(handler: Handler?) : ResultReceiver(handler) {

    interface ResultListener {
        fun onResultReceived(resultCode: Int, data: Bundle?)
    }

    @JvmField
    var listener: ResultListener? = null


    fun setListener(listener: ResultListener?) {
        this.listener = listener
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        listener?.let {
            it.onResultReceived(resultCode, resultData)
        }
    }
}

// Stand-in for the app's native core, which is not in this repo: a Robolectric shadow of GoogleFitController that
// receives its three native import callbacks and keeps them, in order, for each listener.
package com.dalnozo.GoogleFit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleFitController::class)
class NativeListener {
    companion object {
        /** The calls that each listener received: the call's name, then its arguments after the listener */
        val calls = ConcurrentHashMap<Long, MutableList<List<Any?>>>()

        @JvmStatic @Implementation
        fun onImportStarted(listenerPtr: Long, dataType: Int, count: Int) = keep(listenerPtr, "started", dataType, count)

        @JvmStatic @Implementation
        fun onImportData(listenerPtr: Long, dataType: Int, data: ByteArray) = keep(listenerPtr, "data", dataType, data)

        @JvmStatic @Implementation
        fun onImportFinished(listenerPtr: Long, dataType: Int, isSuccess: Boolean, error: String?) =
            keep(listenerPtr, "finished", dataType, isSuccess, error)

        private fun keep(listenerPtr: Long, vararg call: Any?) {
            calls.getOrPut(listenerPtr) { CopyOnWriteArrayList() }.add(call.toList())
        }
    }
}

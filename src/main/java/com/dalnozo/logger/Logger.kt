/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package com.dalnozo.logger

import android.util.Log

object Logger {
    @JvmStatic
    fun str(message: String) {
        Log.d("dalnozo", message)
    }
}

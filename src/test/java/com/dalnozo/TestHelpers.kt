package com.dalnozo

import android.os.Looper

import com.dalnozo.internal.GoogleFitStepCounter

import org.robolectric.Shadows.shadowOf

/** Waits for work that the app does on other threads: polls until [value] gives a result, for five seconds at most. */
fun <T> await(value: () -> T?): T {
    repeat(500) {
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Runs what waits on the main looper, such as Task listeners. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Keeps each result that it gets as a completion listener. */
class Results : ArrayList<Boolean>(), GoogleFitStepCounter.CompletionListener {
    override fun onResult(isSuccess: Boolean) {
        add(isSuccess)
    }
}

/*
 * Hands each activity result's request and result codes to GoogleFitStepCounter after the base
 * class handles it; the intent is not passed on.
 */
package com.dalnozo

import android.app.Activity
import android.content.Intent

import com.dalnozo.internal.GoogleFitStepCounter

class MainActivity : Activity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        GoogleFitStepCounter.onActivityResult(requestCode, resultCode)
    }
}

/*
 * Wraps Google Fit step counting: it checks whether Play services is available, subscribes to or
 * unsubscribes from step recording, and reads step history since a given time. subscribe first
 * runs the permission flow. When permission is missing, requestPermissions stores its listener in
 * the companion object and shows the Google sign-in permission screen. The host activity must pass
 * its onActivityResult calls to the companion, which reports the outcome and clears the stored
 * listener. All account lookups and permission checks use the same FitnessOptions, which grant
 * read access to step-count deltas. getDataSince walks the returned data on a separate thread and
 * sends one onData call per step value, then one onCompleted call.
 */
package com.dalnozo.internal

import android.app.Activity
import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.dalnozo.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

internal class GoogleFitStepCounter{
    interface CompletionListener {
        fun onResult(isSuccess: Boolean)
    }

    internal interface RequestPermissionsListener {
        fun onResult(isSuccess: Boolean)
    }

    fun isAvailable(context: Context, listener: CompletionListener) {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Only these three codes count as unavailable. Any other code, including one that asks for
        // an update, reports true.
        if (status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_INVALID) {
            listener.onResult(false)
        } else {
            listener.onResult(true)
        }
    }

    fun subscribe(activity: Activity, listener: CompletionListener) {
        requestPermissions(activity, object: RequestPermissionsListener {
            override fun onResult(isSuccess: Boolean) {
                // If permission is refused, no recording subscription is attempted.
                if (!isSuccess) {
                    listener.onResult(false)
                    return
                }

                val account = GoogleSignIn.getAccountForExtension(activity, getFitnessOptions())
                Fitness.getRecordingClient(activity, account)
                        .subscribe(DataType.TYPE_STEP_COUNT_DELTA)
                        .addOnCompleteListener { task ->
                            Logger.str("GoogleFitStepCounter::onComplete(${task.isSuccessful})")

                            listener.onResult(task.isSuccessful)
                        }
            }
        })
    }

    /**
     * No permission request is made here. The account is taken as it is.
     */
    fun unsubscribe(activity: Activity, listener: CompletionListener) {

        val account = GoogleSignIn.getAccountForExtension(activity, getFitnessOptions())
        Fitness.getRecordingClient(activity, account)
                .unsubscribe(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnCompleteListener { task ->
                    Logger.str("GoogleFitStepCounter::onComplete(${task.isSuccessful})")

                    listener.onResult(task.isSuccessful)
                }

    }

    /**
     * onData may fire many times, once for each step data point, and is followed by a single
     * onCompleted.
     */
    interface DataListener {
        fun onData(startTime: Calendar, endTime: Calendar, steps: Int)
        fun onCompleted(isSuccess: Boolean)
    }
    fun getDataSince(context: Context, startTime: Long, listener: DataListener) {

        val account = GoogleSignIn.getAccountForExtension(context, getFitnessOptions())
        // Reads the derived "estimated_steps" stream published by the Play services package, not
        // raw sensor data.
        val dataSource = DataSource.Builder()
                .setAppPackageName("com.google.android.gms")
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .build()
        // The time range runs from startTime to the moment the request is built.
        val request = DataReadRequest.Builder()
                .read(dataSource)
                .setTimeRange(startTime, Calendar.getInstance().timeInMillis, TimeUnit.MILLISECONDS)
                .build()
        Fitness.getHistoryClient(context, account).readData(request)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        if (task.result != null) {
                            // Walking the data on a new thread means the listener's callbacks
                            // arrive off the thread that ran the completion callback.
                            Thread {

                                val dataReadResponse = task.result!!
                                for (dataSet in dataReadResponse.dataSets) {
                                    for (dataPoint in dataSet.dataPoints) {
                                        for (field in dataPoint.dataType.fields) {

                                            // Only step fields are reported. For example, a point
                                            // from 10:00 to 10:05 holding 120 steps becomes
                                            // onData(10:00, 10:05, 120).
                                            if (Field.FIELD_STEPS == field) {
                                                val startTime = Calendar.getInstance()
                                                startTime.timeInMillis = dataPoint.getStartTime(TimeUnit.MILLISECONDS)
                                                val endTime = Calendar.getInstance()
                                                endTime.timeInMillis = dataPoint.getEndTime(TimeUnit.MILLISECONDS)
                                                listener.onData(startTime, endTime, dataPoint.getValue(field).asInt())
                                            }
                                        }
                                    }
                                }

                                listener.onCompleted(true)
                            }.start()
                        }
                    } else {
                        listener.onCompleted(task.isSuccessful)
                    }
                }
    }

    companion object {
        /**
         * Holds the single pending permission callback. A second request made before the result
         * arrives replaces the first one.
         */
        private var mListener: RequestPermissionsListener? = null
        /**
         * Marks permission results as belonging to this class, so unrelated activity results are
         * ignored.
         */
        private const val REQUEST_CODE = 36946
        /**
         * Must be called from the host activity's onActivityResult. Only RESULT_OK counts as
         * granted.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int) {
            if (REQUEST_CODE == requestCode) {
                Logger.str("GoogleFitStepCounter::onActivityResult($resultCode)")

                if (mListener != null) {
                    mListener!!.onResult(resultCode == Activity.RESULT_OK)
                }
                // Clearing the stored listener makes sure a repeated result cannot fire the same
                // callback twice.
                mListener = null
            }
        }
    }

    /**
     * Read access to step-count deltas, used both to look up the account and to check its
     * permissions.
     */
    internal fun getFitnessOptions(): FitnessOptions {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build()
    }

    private fun requestPermissions(activity: Activity, listener: RequestPermissionsListener) {
        val fitnessOptions = getFitnessOptions()
        // Permission is requested only when the extension account does not already have these
        // options.
        val permissionsRequired = !GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(activity, fitnessOptions), fitnessOptions)
        if (permissionsRequired) {
            mListener = listener
            GoogleSignIn.requestPermissions(activity, REQUEST_CODE, GoogleSignIn.getAccountForExtension(activity, fitnessOptions), fitnessOptions)
        }
        else{
            // Permission is already held, so success is reported at once and no activity result is
            // involved.
            listener.onResult(true)
        }
    }

}

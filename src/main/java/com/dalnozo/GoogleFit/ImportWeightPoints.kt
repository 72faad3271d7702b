/*
 * Reads weight points from a finished Google Fit read, drops those written by this app, and passes
 * each remaining point to the listener as a byte record. The calls run in order: onImportStarted
 * with the count, then one onImportData per point, then onImportFinished.
 */
package com.dalnozo.GoogleFit

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger

internal suspend fun GoogleFitController.importWeightPoints(
    task: Task<DataReadResponse>,
    context: Context,
    googleAccount: GoogleSignInAccount
) {
    Logger.str("GoogleFitController:: processing points")
    // The result is read directly, so the task must already have completed successfully.
    val dataReadResult = task.result
    val dataSet = dataReadResult.getDataSet(DataType.TYPE_WEIGHT)

    val goodDataPoints = mutableListOf<DataPoint>()
    for (dataPoint in dataSet.dataPoints) {
        // we don't use data from our own app, just other apps.
        if (dataPoint.originalDataSource.appPackageName != context.packageName) {
            goodDataPoints.add(dataPoint)
        }
    }

    GoogleFitController.onImportStarted(GoogleFitController.mListenerPtr, 6, goodDataPoints.size)
    for (dataPoint in goodDataPoints) {
        val fatPercent = getFatPercent(dataPoint, context, googleAccount)
        // Two extra bytes are allocated only when a positive fat percentage exists.
        val data = if (fatPercent > 0f) ByteArray(11) else ByteArray(9)
        writeTime(data, dataPoint, false, true)

        val value = dataPoint.getValue(Field.FIELD_WEIGHT)
        // Weight is stored as hundredths in two little-endian bytes, e.g. 72.35 kg gives 7235,
        // stored as 0x43, 0x1C.
        val kgs = Math.round(value.asFloat() * 100.0f)
        data[7] = (kgs shr 0 and 0xff).toByte()
        data[8] = (kgs shr 8 and 0xff).toByte()
        if (fatPercent > 0f) {
            // Fat percentage uses the same scaling, e.g. 18.5 percent gives 1850, stored as 0x3A,
            // 0x07.
            val bf = Math.round(fatPercent * 100.0f)
            data[9] = (bf shr 0 and 0xff).toByte()
            data[10] = (bf shr 8 and 0xff).toByte()
        }
        GoogleFitController.onImportData(GoogleFitController.mListenerPtr, 6, data)
    }
    GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, 6, true, null)
}

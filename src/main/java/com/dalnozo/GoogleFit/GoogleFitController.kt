/*
 * Reads Google Fit history for one record kind at a time and passes each point to native callbacks
 * as a fixed-size byte record, and writes single health readings back to Google Fit. An import
 * runs importData, then, when the read completes, importPoints, or for weight a background
 * coroutine that also calls getFatPercent. writeTime fills the seven date bytes of a record and a
 * per-kind handler fills the rest. The native listener pointer lives in a companion field shared
 * by all instances. Every export goes through export, which tags the point with this app's package
 * so that importPoints skips it later.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.dalnozo.internal.GoogleFitStepCounter
import com.dalnozo.logger.Logger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Imports Google Fit readings as byte records for the native listener, and exports readings to Google Fit. Record
 * kinds: 1 activity, 2 blood pressure, 3 glucose, 4 oximetry (export only), 5 temperature, 6 weight.
 */
internal class GoogleFitController {
    /**
     * Companion state is shared by every GoogleFitController. Each importData call replaces
     * mListenerPtr, and the import callbacks send whatever value it holds when they run.
     */
    companion object {
        /** Native listener of the running import */
        var mListenerPtr = 0L

        /**
         * Implemented in native code. importPoints calls them in this order: onImportStarted with
         * the record count, onImportData once per record, then onImportFinished. The error is null
         * on success and the read's exception message, which may itself be null, on failure.
         */
        @JvmStatic external fun onImportStarted(listenerPtr: Long, dataType: Int, count: Int)
        @JvmStatic external fun onImportData(listenerPtr: Long, dataType: Int, data: ByteArray)
        @JvmStatic external fun onImportFinished(listenerPtr: Long, dataType: Int, isSuccess: Boolean, error: String?)

        /** Fit data type, record size and field handler of each kind imported field by field */
        private val IMPORTS = mapOf(
            1 to Triple(DataType.TYPE_STEP_COUNT_DELTA, 11, ActivityImportHandler),
            2 to Triple(HealthDataTypes.TYPE_BLOOD_PRESSURE, 11, BloodPressureImportHandler),
            3 to Triple(HealthDataTypes.TYPE_BLOOD_GLUCOSE, 13, GlucoseImportHandler),
            5 to Triple(HealthDataTypes.TYPE_BODY_TEMPERATURE, 10, TemperatureImportHandler)
        )

        /**
         * One option set serves both reads and writes. It grants read access to the four imported
         * types plus weight and body fat, and write access to the four health types that export
         * inserts. getAccountForExtension gets it in both paths.
         */
        private val fitnessOptions = FitnessOptions.builder().apply {
            for (type in IMPORTS.values.map { it.first } + DataType.TYPE_WEIGHT + DataType.TYPE_BODY_FAT_PERCENTAGE)
                addDataType(type, FitnessOptions.ACCESS_READ)
            for (type in listOf(HealthDataTypes.TYPE_BLOOD_PRESSURE, HealthDataTypes.TYPE_BLOOD_GLUCOSE,
                    HealthDataTypes.TYPE_BODY_TEMPERATURE, HealthDataTypes.TYPE_OXYGEN_SATURATION))
                addDataType(type, FitnessOptions.ACCESS_WRITE)
        }.build()
    }

    /**
     * dataType 6 reads weight; any other value must be a key of IMPORTS. So 4 (oximetry, export
     * only) or an unknown kind makes getValue throw NoSuchElementException before any read or
     * callback. startTime and endTime are in milliseconds.
     */
    fun importData(context: Context, listenerPtr: Long, dataType: Int, startTime: Long, endTime: Long) {
        Logger.str("GoogleFitController::importData($dataType)")
        // Stored before the read starts, because the completion callbacks read the field rather
        // than the argument.
        mListenerPtr = listenerPtr
        val fitType = if (dataType == 6) DataType.TYPE_WEIGHT else IMPORTS.getValue(dataType).first
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)
        val request = DataReadRequest.Builder()
                .read(fitType)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()
        // The completion listener runs on the main thread. A failed read reports only finished,
        // with isSuccess false and no started call before it.
        Fitness.getHistoryClient(context, account).readData(request)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        onImportFinished(mListenerPtr, dataType, false, task.exception?.message)
                    } else if (dataType == 6) {
                        // Each weight reads its fat percentage with a further request, off the main thread.
                        GlobalScope.launch {
                            // getFatPercent blocks on Tasks.await, which throws when called on the
                            // main thread, so this call must stay inside the coroutine.
                            importWeightPoints(task, context, account)
                        }
                    } else {
                        // task.result is read only after the failure branch above, since reading
                        // it throws for a failed task.
                        importPoints(task, context, dataType)
                    }
                }
    }

    /** The steps of importWeightPoints, each field of a point written by the kind's handler. */
    private fun importPoints(task: Task<DataReadResponse>, context: Context, dataType: Int) {
        // Only kinds 1, 2, 3 and 5 reach this point, because importData already resolved the same
        // key with getValue.
        val (fitType, size, handler) = IMPORTS.getValue(dataType)
        // Dropping points whose original source is this app's package keeps readings written by
        // export from being imported back.
        val goodDataPoints = task.result.getDataSet(fitType).dataPoints
                .filter { it.originalDataSource.appPackageName != context.packageName }

        // The count is taken after filtering, so it equals the number of onImportData calls that
        // follow. With no points left, started reports 0 and finished comes straight after.
        onImportStarted(mListenerPtr, dataType, goodDataPoints.size)
        for (dataPoint in goodDataPoints) {
            // The size is 7 date bytes plus the kind's value bytes. Activity and blood pressure
            // have 11, leaving 4; glucose has 13, leaving 6; temperature has 10, leaving 3.
            val data = ByteArray(size)
            // Steps are counted over an interval, which an activity record dates by its start.
            writeTime(data, dataPoint, dataType == 1, true)
            // The handler is called once per field of the Fit type, in the order fitType.fields
            // lists them, and each call gets the same record buffer to fill.
            for (field in fitType.fields) {
                handler(data, field, dataPoint.getValue(field))
            }
            // A new buffer is made for each point, so the native side gets a separate array per
            // record.
            onImportData(mListenerPtr, dataType, data)
        }
        onImportFinished(mListenerPtr, dataType, true, null)
    }

    /** The body fat percentage stored at the weight's time, 0 when there is none. Not on the main thread. */
    internal fun getFatPercent(dataPoint: DataPoint, context: Context, googleAccount: GoogleSignInAccount): Float {
        // The weight's end time is the key. The request covers one millisecond starting there, so
        // only a fat reading at that same millisecond is found.
        val time = dataPoint.getEndTime(TimeUnit.MILLISECONDS)
        val request = DataReadRequest.Builder()
                .read(DataType.TYPE_BODY_FAT_PERCENTAGE)
                .setTimeRange(time, time + 1, TimeUnit.MILLISECONDS)
                .build()
        // Tasks.await blocks this thread until the read completes, and throws if the read fails.
        val response = Tasks.await(Fitness.getHistoryClient(context, googleAccount).readData(request))
        val fat = response.getDataSet(DataType.TYPE_BODY_FAT_PERCENTAGE).dataPoints.firstOrNull()
        // When several fat points fall in the range, the first one wins; when there are none, the
        // result is 0.
        return fat?.getValue(Field.FIELD_PERCENTAGE)?.asFloat() ?: 0f
    }

    /** Bytes 0-6: the point's start or end time as year (little-endian), month 1-12, day, hour, minute, second. */
    internal fun writeTime(data: ByteArray, dataPoint: DataPoint, useStartTime: Boolean, localTime: Boolean) {
        // localTime picks the device's default zone, otherwise UTC. The date fields below are
        // taken in that zone.
        val time = Calendar.getInstance(if (localTime) TimeZone.getDefault() else TimeZone.getTimeZone("UTC"))
        time.timeInMillis = if (useStartTime) dataPoint.getStartTime(TimeUnit.MILLISECONDS)
                else dataPoint.getEndTime(TimeUnit.MILLISECONDS)
        // Example: 1709618828000 ms in GMT+02:00 is 2024-03-05 08:07:08. The year 2024 = 0x07E8
        // becomes 0xE8, 0x07, followed by 3, 5, 8, 7, 8.
        val year = time.get(Calendar.YEAR)
        data[0] = (year shr 0 and 0xff).toByte()
        data[1] = (year shr 8 and 0xff).toByte()
        // Calendar.MONTH counts from 0, hence the +1. Each field from here on is below 128, so
        // toByte keeps its value.
        data[2] = (time.get(Calendar.MONTH) + 1).toByte()
        data[3] = time.get(Calendar.DAY_OF_MONTH).toByte()
        data[4] = time.get(Calendar.HOUR_OF_DAY).toByte()
        data[5] = time.get(Calendar.MINUTE).toByte()
        data[6] = time.get(Calendar.SECOND).toByte()
    }

    /**
     * Each export gives export a function that fills the point's fields. Blood pressure and
     * glucose pass every value to their builder up front.
     */
    fun exportBloodPressure(context: Context, time: Long, systolic: Int, diastolic: Int, bodyPosition: Int,
                            measurementLocation: Int, listener: GoogleFitStepCounter.CompletionListener) {
        export(context, HealthDataTypes.TYPE_BLOOD_PRESSURE, time,
                BloodPressureExportBuilder(systolic, diastolic, bodyPosition, measurementLocation), listener)
    }

    fun exportGlucose(context: Context, time: Long, glucoseLevel: Float, relationToMeal: Int, relationToSleep: Int,
                      mealType: Int, bloodType: Int, listener: GoogleFitStepCounter.CompletionListener) {
        export(context, HealthDataTypes.TYPE_BLOOD_GLUCOSE, time,
                GlucoseExportBuilder(glucoseLevel, relationToMeal, relationToSleep, mealType, bloodType), listener)
    }

    fun exportTemperature(context: Context, time: Long, temperature: Float, measurementLocation: Int,
                          listener: GoogleFitStepCounter.CompletionListener) {
        // Temperature and oximetry set their main value here, then hand the builder to the kind's
        // builder for the rest.
        export(context, HealthDataTypes.TYPE_BODY_TEMPERATURE, time, { builder ->
            TemperatureExportBuilder(measurementLocation)(builder.setField(HealthFields.FIELD_BODY_TEMPERATURE, temperature))
        }, listener)
    }

    fun exportOximetry(context: Context, time: Long, saturation: Float, listener: GoogleFitStepCounter.CompletionListener) {
        export(context, HealthDataTypes.TYPE_OXYGEN_SATURATION, time, { builder ->
            OximetryExportBuilder(builder.setField(HealthFields.FIELD_OXYGEN_SATURATION, saturation))
        }, listener)
    }

    /** Inserts one point of this app's data source, filled by exportBuilder, and reports the insert's result. */
    private fun export(context: Context, dataType: DataType, time: Long,
                       exportBuilder: (DataPoint.Builder) -> DataPoint.Builder,
                       listener: GoogleFitStepCounter.CompletionListener) {
        // A raw source under this app's package. importPoints recognises points from it by that
        // package and skips them.
        val dataSource = DataSource.Builder()
                .setAppPackageName(context.packageName)
                .setDataType(dataType)
                .setType(DataSource.TYPE_RAW)
                .build()
        // The time becomes the point's timestamp in milliseconds. exportBuilder must return the
        // builder it filled, since its return value is what gets built.
        val dataPoint = exportBuilder(DataPoint.builder(dataSource).setTimestamp(time, TimeUnit.MILLISECONDS)).build()
        // Only task.isSuccessful is logged and passed to the listener, on the main thread; the
        // task's exception goes nowhere.
        Fitness.getHistoryClient(context, GoogleSignIn.getAccountForExtension(context, fitnessOptions))
                .insertData(DataSet.builder(dataSource).add(dataPoint).build())
                .addOnCompleteListener { task ->
                    Logger.str("GoogleFitController::onComplete(${task.isSuccessful})")
                    listener.onResult(task.isSuccessful)
                }
    }
}

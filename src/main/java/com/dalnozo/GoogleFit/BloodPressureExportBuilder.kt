/*
 * Fills a Google Fit data point builder with one blood pressure reading. Both pressures are always
 * set, while body position and measurement location are set only when positive, so zero marks a
 * value that is left out.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class BloodPressureExportBuilder(
    private val systolic: Int,
    private val diastolic: Int,
    private val bodyPosition: Int,
    private val measurementLocation: Int
) : (DataPoint.Builder) -> DataPoint.Builder {

    override fun invoke(pointBuilder: DataPoint.Builder): DataPoint.Builder {
        // Pressures are held as Int but set as Float, e.g. 120 becomes 120.0.
        val builder = pointBuilder.setField(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, systolic.toFloat())
            .setField(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC, diastolic.toFloat())
        if (bodyPosition > 0) {
            builder.setField(HealthFields.FIELD_BODY_POSITION, bodyPosition)
        }
        if (measurementLocation > 0) {
            builder.setField(
                HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION,
                measurementLocation
            )
        }
        return builder
    }
}

/*
 * Adds only the body temperature measurement location to a Google Fit data point builder, and only
 * when the code is positive; otherwise the builder comes back unchanged.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal class TemperatureExportBuilder(
    private val measurementLocation: Int
) : (DataPoint.Builder) -> DataPoint.Builder {

    override fun invoke(pointBuilder: DataPoint.Builder): DataPoint.Builder {
        var builder = pointBuilder
        if (measurementLocation > 0) {
            builder = builder.setField(
                HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION,
                measurementLocation
            )
        }
        return builder
    }
}

/*
 * Fills a Google Fit data point builder with a blood glucose reading. The level is always set,
 * while meal relation, sleep relation, meal type and specimen source are set only when their code
 * is positive, so 0 means the value is left out.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields

internal class GlucoseExportBuilder(
    private val glucoseLevel: Float,
    private val relationToMeal: Int,
    private val relationToSleep: Int,
    private val mealType: Int,
    private val bloodType: Int
) : (DataPoint.Builder) -> DataPoint.Builder {

    override fun invoke(pointBuilder: DataPoint.Builder): DataPoint.Builder {
        val builder = pointBuilder.setField(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, glucoseLevel)
        if (relationToMeal > 0) {
            builder.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, relationToMeal)
        }
        if (relationToSleep > 0) {
            builder.setField(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, relationToSleep)
        }
        if (mealType > 0) {
            // Meal type comes from the general Field class, not from HealthFields like the other
            // fields.
            builder.setField(Field.FIELD_MEAL_TYPE, mealType)
        }
        if (bloodType > 0) {
            builder.setField(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE, bloodType)
        }
        return builder
    }
}

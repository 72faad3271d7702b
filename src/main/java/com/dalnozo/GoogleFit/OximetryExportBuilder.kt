package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

/**
 * Adds only the fixed flow-rate field to the builder the caller passes in.
 */
internal object OximetryExportBuilder : (DataPoint.Builder) -> DataPoint.Builder {

    override fun invoke(pointBuilder: DataPoint.Builder): DataPoint.Builder {
        // No supplemental oxygen is known, so the flow rate is always zero
        return pointBuilder.setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f)
    }
}

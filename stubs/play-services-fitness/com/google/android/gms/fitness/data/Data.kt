// Stand-in for Google Fit's data model (play-services-fitness, not to be had here): called members only.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class Field internal constructor() {
    companion object {
        val FIELD_STEPS = Field()
        val FIELD_WEIGHT = Field()
        val FIELD_PERCENTAGE = Field()
        val FIELD_MEAL_TYPE = Field()
    }
}

object HealthFields {
    val FIELD_BLOOD_PRESSURE_SYSTOLIC = Field()
    val FIELD_BLOOD_PRESSURE_DIASTOLIC = Field()
    val FIELD_BODY_POSITION = Field()
    val FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION = Field()
    val FIELD_BLOOD_GLUCOSE_LEVEL = Field()
    val FIELD_TEMPORAL_RELATION_TO_MEAL = Field()
    val FIELD_TEMPORAL_RELATION_TO_SLEEP = Field()
    val FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE = Field()
    val FIELD_OXYGEN_SATURATION = Field()
    val FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE = Field()
    val FIELD_BODY_TEMPERATURE = Field()
    val FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION = Field()
}

class DataType internal constructor(val name: String, vararg fields: Field) {
    val fields = fields.toList()

    companion object {
        val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", Field.FIELD_STEPS)
        val TYPE_WEIGHT = DataType("com.google.weight", Field.FIELD_WEIGHT)
        val TYPE_BODY_FAT_PERCENTAGE = DataType("com.google.body.fat.percentage", Field.FIELD_PERCENTAGE)
    }
}

object HealthDataTypes {
    val TYPE_BLOOD_PRESSURE = DataType("com.google.blood_pressure",
        HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC,
        HealthFields.FIELD_BODY_POSITION, HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION)
    val TYPE_BLOOD_GLUCOSE = DataType("com.google.blood_glucose",
        HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL, HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL, Field.FIELD_MEAL_TYPE,
        HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP, HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE)
    val TYPE_OXYGEN_SATURATION = DataType("com.google.oxygen_saturation",
        HealthFields.FIELD_OXYGEN_SATURATION, HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE)
    val TYPE_BODY_TEMPERATURE = DataType("com.google.body.temperature",
        HealthFields.FIELD_BODY_TEMPERATURE, HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION)
}

/** A field's value; an unset one reads as zero. */
class Value internal constructor(private val number: Number) {
    /**
     * Here the stored number is converted either way, while Google Fit's Value throws when read in
     * a format other than its field's, such as asInt on a float field.
     */
    fun asInt() = number.toInt()

    fun asFloat() = number.toFloat()
}

/** The history keeps one stream a data type: only the package and the data type are kept. */
class DataSource private constructor(val appPackageName: String?, val dataType: DataType) {
    class Builder {
        private var appPackageName: String? = null
        private lateinit var dataType: DataType

        fun setAppPackageName(packageName: String) = apply { appPackageName = packageName }

        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }

        /**
         * The source type is dropped here, while Google Fit keeps it on the DataSource.
         */
        fun setType(type: Int) = this

        fun setStreamName(streamName: String) = this

        fun build() = DataSource(appPackageName, dataType)
    }

    companion object {
        const val TYPE_RAW = 0
        const val TYPE_DERIVED = 1
    }
}

class DataPoint private constructor(
    val originalDataSource: DataSource,
    private val startMillis: Long,
    private val endMillis: Long,
    internal val values: Map<Field, Value>
) {
    val dataType get() = originalDataSource.dataType

    fun getStartTime(unit: TimeUnit) = unit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getEndTime(unit: TimeUnit) = unit.convert(endMillis, TimeUnit.MILLISECONDS)

    fun getValue(field: Field) = values[field] ?: Value(0)

    class Builder internal constructor(private val dataSource: DataSource) {
        private var startMillis = 0L
        private var endMillis = 0L
        private val values = HashMap<Field, Value>()

        fun setTimestamp(timestamp: Long, unit: TimeUnit) = setTimeInterval(timestamp, timestamp, unit)

        fun setTimeInterval(startTime: Long, endTime: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(startTime)
            endMillis = unit.toMillis(endTime)
        }

        fun setField(field: Field, value: Int) = apply { values[field] = Value(value) }

        fun setField(field: Field, value: Float) = apply { values[field] = Value(value) }

        fun build() = DataPoint(dataSource, startMillis, endMillis, values)
    }

    companion object {
        fun builder(dataSource: DataSource) = Builder(dataSource)
    }
}

class DataSet internal constructor(val dataPoints: List<DataPoint>) {
    class Builder internal constructor() {
        private val dataPoints = mutableListOf<DataPoint>()

        fun add(dataPoint: DataPoint) = apply { dataPoints.add(dataPoint) }

        fun build() = DataSet(dataPoints)
    }

    companion object {
        /**
         * The data source is ignored here, so added points are not checked against it, as Google
         * Fit's DataSet.Builder does when adding them.
         */
        fun builder(dataSource: DataSource) = Builder()
    }
}

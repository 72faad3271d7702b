// Stand-in for Google Fit's read response (play-services-fitness), which can't be had here. Only the members the
// app calls.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType

class DataReadResponse internal constructor(private val dataSetsByType: Map<DataType, DataSet>) {
    val dataSets get() = dataSetsByType.values.toList()

    fun getDataSet(dataType: DataType) = dataSetsByType.getValue(dataType)
}

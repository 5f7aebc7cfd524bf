package com.talrito.psd

/** A list of unit-tagged numbers. */
data class UnitList(val unit: String, val values: DoubleArray)

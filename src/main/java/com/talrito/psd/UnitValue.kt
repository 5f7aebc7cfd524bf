/*
 * Holds one number with its unit string, with value-based equality as a data class.
 */
package com.talrito.psd

data class UnitValue(val unit: String, val value: Double)

/*
 * Holds interpolation and x/y shifts, defaulting to bicubic with no shift.
 */
package com.talrito.psd

data class SoStyle(val interp: Interp = Interp.BICUBIC, val dx: Double = 0.0, val dy: Double = 0.0)

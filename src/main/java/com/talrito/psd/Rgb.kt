package com.talrito.psd

/** A colour with channels in 0..1. */
data class Rgb(val r: Float, val g: Float, val b: Float)

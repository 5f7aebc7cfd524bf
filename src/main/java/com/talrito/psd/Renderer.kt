package com.talrito.psd

/**
 * This is a Long, so pixel counts compared against it should be computed as Long to avoid Int
 * overflow.
 */
const val FX_FULL_PIXELS = 4_000_000L

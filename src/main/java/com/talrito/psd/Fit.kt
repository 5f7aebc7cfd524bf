package com.talrito.psd

/** Aspect-ratio fit mode. */
enum class Fit { CONTAIN, COVER, STRETCH }

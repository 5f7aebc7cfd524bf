package com.talrito.psd

/** Scale interpolation mode. */
internal enum class Interp { BILINEAR, BICUBIC }

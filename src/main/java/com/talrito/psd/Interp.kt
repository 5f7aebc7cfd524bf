package com.talrito.psd

/** Scale interpolation mode. */
enum class Interp { BILINEAR, BICUBIC }

package com.talrito.psd

/** A decoded image buffer (ARGB8888; each channel 0–255). */
class ArgbImage(val width: Int, val height: Int, val px: IntArray) {
    /**
     * The buffer length must equal width*height, otherwise construction throws.
     */
    init { require(px.size == width * height) { "px size ${px.size} != ${width}x${height}" } }
}

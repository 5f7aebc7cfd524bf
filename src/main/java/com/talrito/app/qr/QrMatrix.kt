/*
 * A square QR module grid that answers dark-or-light and finder-region queries for each cell.
 */
package com.talrito.app.qr

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** 码体矩阵：size×size，row-major，true=暗。quiet zone 由渲染加。 */
class QrMatrix(
    val size: Int,
    val dark: BooleanArray,
    val ec: ErrorCorrectionLevel,
) {
    /**
     * Coordinates outside the grid count as light instead of throwing.
     */
    fun get(x: Int, y: Int): Boolean =
        x in 0 until size && y in 0 until size && dark[y * size + x]
    /** 三个定位角区的模块 */
    fun isFinder(x: Int, y: Int): Boolean =
        (x < 7 && y < 7) || (x >= size - 7 && y < 7) || (x < 7 && y >= size - 7)
}

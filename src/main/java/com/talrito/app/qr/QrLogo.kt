/*
 * Encodes text into a QR module matrix and sizes a centred logo so the code stays readable.
 * encodeForLogo keeps the highest error-correction level that fits the text. layout caps the logo
 * by a per-level percentage, then shrinks it until the covered modules are no more than half that
 * level's recovery rate. covered, coveredFraction and touchesFinder all work from the same set of
 * modules whose centres fall inside the plate.
 */
package com.talrito.app.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// ---------------- QR + Logo：矩阵 + 覆盖判定 + 可扫描约束 ----------------

object QrLogo {
    // 编码（关键：对 logo 必须用高纠错，否则不抗遮挡）
    fun encodeForLogo(text: String): QrMatrix {
        // 优先最高纠错级别；长文本装不下时依次降为 Q/M/L，全部失败则抛 QrTooLong。
        for (ec in listOf(ErrorCorrectionLevel.H, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.M, ErrorCorrectionLevel.L)) {
            try {
                return encode(text, ec)
            } catch (e: WriterException) {
            }
        }
        throw QrTooLong()
    }

    @Throws(WriterException::class)
    fun encode(text: String, ec: ErrorCorrectionLevel): QrMatrix {
        // An empty string throws IllegalArgumentException, which encodeForLogo does not catch, so
        // it escapes instead of moving on to a lower level.
        require(text.isNotEmpty()) { "二维码内容为空" }
        val bm = Encoder.encode(text, ec, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        val n = bm.width
        val mod = BooleanArray(n * n)
        // Row-major index: i maps to x = i % n and y = i / n.
        for (i in mod.indices) mod[i] = bm[i % n, i / n].toInt() == 1
        return QrMatrix(n, mod, ec)
    }

    // 可扫描约束：按【纠错容量】限 Logo 尺寸 + 不遮三大定位角
    const val MIN_PCT = 10; const val MAX_PCT = 25
    fun maxPct(ec: ErrorCorrectionLevel) = when (ec) {
        ErrorCorrectionLevel.H -> 25; ErrorCorrectionLevel.Q -> 22
        ErrorCorrectionLevel.M -> 18; ErrorCorrectionLevel.L -> 12
    }
    fun recovery(ec: ErrorCorrectionLevel) = when (ec) {
        ErrorCorrectionLevel.H -> 0.30; ErrorCorrectionLevel.Q -> 0.25
        ErrorCorrectionLevel.M -> 0.15; ErrorCorrectionLevel.L -> 0.07
    }

    fun layout(q: QrMatrix, s: LogoStyle): LogoBox {
        val n = q.size.toDouble()
        val pct = min(s.sizePct.coerceIn(MIN_PCT, MAX_PCT).toDouble(), maxPct(q.ec).toDouble())
        // The side is also capped at n - 18, the room left after two corner zones of 9 modules.
        // For example, n = 25 at level H with 25% gives min(6.25, 7) = 6.25.
        var side = min(n * pct / 100, maxOf(0.0, n - ((7 + 2) * 2).toDouble()))
        // 粗检：被遮模块 > 恢复能力一半 → 缩小
        while (side > 0 && coveredFraction(q, box(n, side, s.plate), s.plate) > recovery(q.ec) / 2) {
            // The side shrinks in 0.1-module steps and can end just below zero, which the max(0.0,
            // …) below clamps.
            side -= 0.1
        }
        return box(n, max(0.0, side), s.plate)
    }

    private fun box(n: Double, side: Double, plate: LogoPlate): LogoBox {
        val ps = side * when (plate) {
            LogoPlate.NONE -> 1.0; LogoPlate.ROUNDED -> 0.82; LogoPlate.CIRCLE -> 0.68
        }
        // The logo and the plate are both centred. For n = 25, side 6.25 and ROUNDED, the plate
        // side is 5.125 and it starts at 9.9375.
        return LogoBox((n - side) / 2, side, (n - ps) / 2, ps, side / n * 100)
    }

    // 重叠判定：模块中心落在 logo 底板内的格子集合
    fun covered(q: QrMatrix, b: LogoBox, plate: LogoPlate): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        val cx = b.plateL + b.plateSide / 2
        val cy = cx
        val r = b.plateSide / 2
        val x0 = floor(b.plateL).toInt()
        val x1 = floor(b.plateL + b.plateSide).toInt()
        for (y in x0..x1) for (x in x0..x1) {
            if (x !in 0 until q.size || y !in 0 until q.size) continue
            val dx = x + 0.5 - cx
            val dy = y + 0.5 - cy
            val inside = when (plate) {
                LogoPlate.CIRCLE -> dx * dx + dy * dy <= r * r
                else -> abs(dx) <= r && abs(dy) <= r
            }
            if (inside) out += x to y
        }
        return out
    }

    fun coveredFraction(q: QrMatrix, b: LogoBox, plate: LogoPlate): Double =
        covered(q, b, plate).size.toDouble() / (q.size * q.size - 192)

    // 是否触及任一定位角区（覆盖后必须 false）
    fun touchesFinder(q: QrMatrix, b: LogoBox, plate: LogoPlate): Boolean =
        covered(q, b, plate).any { (x, y) ->
            !((x >= 9 && x < q.size - 9) || (y >= 9 && y < q.size - 9))
        }
}

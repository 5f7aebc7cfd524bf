/*
 * Finds QR codes in a bitmap with the ML Kit scanner, turns text into a square grid of dark and
 * light modules with zxing, draws that grid as a styled bitmap, and checks the drawing by scanning
 * it again. Scanning runs ever more costly passes: resized and contrast-adjusted images,
 * overlapping tiles, larger and denoised copies, then smaller copies. Most passes stop at the
 * first one that reads any text. Encoding falls back from error-correction level Q to M to L.
 * Rendering draws the data modules first and the three finder eyes last. One lazily built scanner
 * client serves both scan and validate.
 */
package com.talrito.app.qr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 二维码引擎（纯本地）
 * - 扫描：ML Kit 离线识别，多轮【缩放+裁剪的图块识别】+预处理
 * - 编码：zxing-core 生成原始 0/1 矩阵
 * - 校验：本地回扫校验
 */
object QrEngine {

    /**
     * Built on first use and then reused for every call; it only looks for QR codes.
     */
    private val scanner: BarcodeScanner by lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options)
    }

    private suspend fun scanOnce(b: Bitmap): List<Barcode> =
        suspendCancellableCoroutine { cont ->
            val task = scanner.process(InputImage.fromBitmap(b, 0))
            // A failed recognition resumes with an empty list instead of throwing, so callers just
            // move on to their next pass.
            task.addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(emptyList()) }
        }

    private fun scaleTo(b: Bitmap, maxSide: Int): Bitmap {
        val m = max(b.width, b.height)
        if (m <= maxSide) return b
        // Keeps the aspect ratio; for example, 4000x3000 with maxSide 2048 gives k = 0.512 and a
        // 2048x1536 result. It never enlarges an image.
        val k = maxSide.toFloat() / m
        return Bitmap.createScaledBitmap(
            b, max(1, (b.width * k).roundToInt()), max(1, (b.height * k).roundToInt()), true
        )
    }

    /**
     * Painting onto a solid colour first removes transparency, so see-through pixels come out as
     * `under`.
     */
    fun flatten(b: Bitmap, under: Int = Color.WHITE): Bitmap {
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(under)
        c.drawBitmap(b, 0f, 0f, null)
        return out
    }

    private fun filtered(b: Bitmap, cm: ColorMatrix): Bitmap {
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(b, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
        return out
    }

    private fun contrast(b: Bitmap, k: Float, gray: Boolean): Bitmap {
        val cm = ColorMatrix()
        if (gray) cm.setSaturation(0f)
        // The offset keeps mid-grey fixed. With k = 1.7, t = -89.25, so a channel value of 200
        // becomes 250.75 and 100 becomes 80.75. With gray set, the colours are desaturated before
        // the contrast stretch is applied.
        val t = 127.5f * (1f - k)
        cm.postConcat(ColorMatrix(floatArrayOf(
            k, 0f, 0f, 0f, t, 0f, k, 0f, 0f, t, 0f, 0f, k, 0f, t, 0f, 0f, 0f, 1f, 0f)))
        return filtered(b, cm)
    }

    /** 降噪：先缩小再双线性放大 */
    private fun denoise(b: Bitmap, r: Int): Bitmap {
        // With r = 2, a 2048x1536 image shrinks to 1024x768 and is scaled back up, which smooths
        // out small specks.
        val small = Bitmap.createScaledBitmap(b, max(1, b.width / r), max(1, b.height / r), true)
        return Bitmap.createScaledBitmap(small, b.width, b.height, true)
    }

    /**
     * Maps each colour channel v to 255 - v and leaves alpha unchanged, so light-on-dark codes
     * become dark-on-light.
     */
    private fun invert(b: Bitmap): Bitmap =
        filtered(b, ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))

    /**
     * 扫描一张图的全部二维码，并报告是否识别到【只有二进制载荷】的码。
     * 多轮：原图多候选 → 分块 → 高分辨率 → 去噪强化 → 降采样兜底。
     */
    suspend fun scan(src: Bitmap): QrScan {
        // Captured by tryOne and never reset, so a binary-only code seen in any pass is still
        // reported when a later pass returns text.
        var binary = false

        // 单轮：识别并登记是否遇到二进制码
        suspend fun tryOne(b: Bitmap): List<String> {
            val codes = scanOnce(b)
            // A code counts as binary when it has raw bytes but neither a raw value nor a display
            // value.
            if (codes.any { it.rawValue.isNullOrEmpty() && it.displayValue.isNullOrEmpty() && it.rawBytes != null }) {
                binary = true
            }
            // Codes without text are dropped. The rest are ordered top-to-bottom, then
            // left-to-right by bounding box, with a missing box counting as 0, and duplicates are
            // removed.
            return codes.mapNotNull { c ->
                val text = c.rawValue?.takeIf { it.isNotEmpty() }
                    ?: c.displayValue?.takeIf { it.isNotEmpty() }
                text?.let { it to c.boundingBox }
            }.sortedWith(compareBy({ it.second?.top ?: 0 }, { it.second?.left ?: 0 }))
                .map { it.first }.distinct()
        }

        // ① 2048 档多候选
        val longEdge = max(src.width, src.height)
        for (side in listOf(2048)) {
            val work = scaleTo(src, side); val flat = flatten(work, Color.WHITE)
            // Each variant is a lambda, so a preprocessed bitmap is only made when the passes
            // before it found nothing. The last pass uses the unflattened image, with its
            // transparency kept.
            for (pass in listOf<() -> Bitmap>({ flat }, { contrast(flat, 1.7f, false) }, { invert(flat) },
                { invert(contrast(flat, 1.7f, false)) }, { contrast(flat, 2.2f, true) }, { work })) {
                val r = tryOne(pass()); if (r.isNotEmpty()) return QrScan(r, binary)
            }
        }

        // ②【高分辨率分块识别】原分辨率滑窗切块逐块识别，结果合并去重
        val tile = 1600; val stride = tile / 2   // 50% 重叠
        // Tiling runs only when the long edge exceeds one tile of 1600 px.
        if (longEdge > tile) {
            val srcFull = flatten(src, Color.WHITE)
            // Tile starts step by 800 px, and a final start is added so the last tile reaches the
            // edge. For n = 3000 this gives 0, 800 and 1400; for n = 4000 it gives 0, 800, 1600
            // and 2400; for n below 1600 it gives just 0.
            fun offs(n: Int): List<Int> = (0..max(0, n - tile) step stride).toMutableList()
                .also { if (it.last() + tile < n) it.add(n - tile) }
            val xs = offs(srcFull.width); val ys = offs(srcFull.height)
            // Keeps the order in which codes were first found and merges codes read twice in
            // overlapping tiles.
            val found = LinkedHashSet<String>()
            for (y in ys) for (x in xs) {
                // Shrinks the tile when that side of the image is shorter than 1600 px.
                val tw = min(tile, srcFull.width - max(0, x)); val th = min(tile, srcFull.height - max(0, y))
                val crop = Bitmap.createBitmap(srcFull, max(0, x), max(0, y), tw, th)
                found.addAll(tryOne(crop))
            }
            // Unlike the other passes, this returns the union of codes from every tile.
            if (found.isNotEmpty()) return QrScan(found.toList(), binary)
            // 兜底：逐块 + 增对比度增强
            for (y in ys) for (x in xs) {
                val tw = min(tile, srcFull.width - max(0, x)); val th = min(tile, srcFull.height - max(0, y))
                val crop = Bitmap.createBitmap(srcFull, max(0, x), max(0, y), tw, th)
                val bw = contrast(crop, 1.7f, false)
                found.addAll(tryOne(bw))
            }
            if (found.isNotEmpty()) return QrScan(found.toList(), binary)
        }

        // ③ 极高分辨率（>2048 才触发）
        if (longEdge > 2048) {
            // Because scaleTo only shrinks, images up to 4096 px stay at full size here, and
            // larger ones are reduced to 4096.
            val big = flatten(scaleTo(src, 4096), Color.WHITE)
            for (c in listOf(big, contrast(big, 1.7f, false), invert(big))) {
                val r = tryOne(c); if (r.isNotEmpty()) return QrScan(r, binary)
            }
        }

        // ④ 中分辨率 + 去噪强化
        val work2048 = flatten(scaleTo(src, 2048), Color.WHITE)
        // Larger radii blur more strongly and are tried in turn.
        for (r in listOf(2, 3, 4)) {
            val d = denoise(work2048, r)
            for (pass in listOf<() -> Bitmap>({ d }, { contrast(d, 2.0f, true) }, { contrast(d, 3.0f, true) })) {
                val res = tryOne(pass()); if (res.isNotEmpty()) return QrScan(res, binary)
            }
        }

        // ⑤ 更低分辨率兜底（仅对原图大于该尺寸时才做，严格按档尝试）
        for (side in listOf(1024, 640, 400)) {
            // Skips sizes at or above the source's long edge, because scaleTo would return it
            // unchanged and repeat earlier work.
            if (longEdge <= side) continue
            val w = flatten(scaleTo(src, side), Color.WHITE)
            for (pass in listOf<() -> Bitmap>({ w }, { contrast(w, 1.7f, false) }, { invert(w) })) {
                val r = tryOne(pass()); if (r.isNotEmpty()) return QrScan(r, binary)
            }
        }
        // The list can be empty while binary is true, which tells the caller a code was found but
        // had no text.
        return QrScan(emptyList(), binary)
    }

    // ── 编码：得到原始 0/1 矩阵 ──────────────────
    fun encode(text: String): QrMatrix {
        if (text.isEmpty()) throw IllegalArgumentException("二维码内容为空")
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        // Tries the strongest error correction first and drops a level whenever zxing throws
        // WriterException. Level H is not tried.
        for (ec in listOf(ErrorCorrectionLevel.Q, ErrorCorrectionLevel.M, ErrorCorrectionLevel.L)) {
            try {
                val m = Encoder.encode(text, ec, hints).matrix
                val n = m.width
                // Stores modules row by row at index y * n + x, with true meaning dark.
                val bits = BooleanArray(n * n) { i -> m.get(i % n, i / n).toInt() == 1 }
                return QrMatrix(n, bits, ec)
            } catch (_: WriterException) { /* try lower level */ }
        }
        throw QrTooLong()
    }

    // ── 装饰渲染：矩阵 + 样式 → Bitmap ───────────────────
    fun render(q: QrMatrix, s: QrStyle, sizePx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        when (s.bg) { BgMode.WHITE -> c.drawColor(Color.WHITE); BgMode.COLOR -> c.drawColor(s.bgColor); BgMode.TRANSPARENT -> Unit }
        // For example, sizePx 1000, a 25-module code and margin 4 give 1000 / 33 ≈ 30.3 px per
        // cell and an offset of about 121.2 px.
        val cell = sizePx.toFloat() / (q.size + s.margin * 2)
        val off = s.margin * cell
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = s.fg; style = Paint.Style.FILL }

        for (y in 0 until q.size) for (x in 0 until q.size) {
            // Finder cells are skipped here because drawEye paints them separately in the chosen
            // eye shape.
            if (!q.get(x, y) || q.isFinder(x, y)) continue
            drawDot(c, p, q, x, y, off + x * cell, off + y * cell, cell, s.dot)
        }
        // Copies the anti-alias flag and fill style from p, and falls back to the foreground
        // colour when no eye colour is set.
        val ep = Paint(p).apply { color = s.eyeColor ?: s.fg }
        // The 7x7 finder patterns sit at the top-left, top-right and bottom-left corners.
        for ((ex, ey) in listOf(0 to 0, q.size - 7 to 0, 0 to q.size - 7)) {
            drawEye(c, ep, off + ex * cell, off + ey * cell, cell, s.eye)
        }
        return bmp
    }

    private fun drawDot(c: Canvas, p: Paint, q: QrMatrix, x: Int, y: Int, l: Float, t: Float, m: Float, shape: DotShape) {
        val cx = l + m / 2f; val cy = t + m / 2f
        when (shape) {
            // The extra 0.5 px makes neighbouring squares overlap, so no anti-aliased seams show
            // at fractional cell edges.
            DotShape.SQUARE -> c.drawRect(l, t, l + m + 0.5f, t + m + 0.5f, p)
            DotShape.CIRCLE -> c.drawCircle(cx, cy, m * 0.45f, p)
            DotShape.ROUNDED -> c.drawRoundRect(l + m * 0.05f, t + m * 0.05f, l + m * 0.95f, t + m * 0.95f, m * 0.3f, m * 0.3f, p)
            DotShape.DIAMOND -> c.drawPath(polygon(cx, cy, m * 0.55f, 4, -Math.PI / 2), p)
            DotShape.HEXAGON -> c.drawPath(polygon(cx, cy, m * 0.52f, 6, 0.0), p)
            DotShape.STAR -> c.drawPath(star(cx, cy, m * 0.58f, m * 0.27f), p)
            DotShape.LIQUID -> {
                c.drawCircle(cx, cy, m / 2f, p)
                // Each bar runs from this cell's centre to the next cell's centre, joining the
                // circles of dark non-finder neighbours into one blob.
                if (q.get(x + 1, y) && !q.isFinder(x + 1, y)) c.drawRect(cx, t, cx + m, t + m, p)
                if (q.get(x, y + 1) && !q.isFinder(x, y + 1)) c.drawRect(l, cy, l + m, cy + m, p)
            }
        }
    }

    private fun polygon(cx: Float, cy: Float, r: Float, n: Int, start: Double): Path {
        val path = Path()
        for (i in 0 until n) {
            // Vertices are evenly spaced starting at angle `start`. Since Canvas y points down,
            // -π/2 puts the diamond's first vertex at the top, and 0 puts the hexagon's at the
            // right.
            val a = start + 2 * PI * i / n
            val px = cos(a).toFloat() * r + cx; val py = sin(a).toFloat() * r + cy
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close(); return path
    }

    private fun star(cx: Float, cy: Float, ro: Float, ri: Float): Path {
        val path = Path()
        for (i in 0 until 10) {
            // Ten points spaced 36° apart, starting at the top, alternate between outer and inner
            // radius to make a five-pointed star.
            val a = -PI / 2 + PI * i / 5
            val r = if (i % 2 == 0) ro else ri
            val px = cos(a).toFloat() * r + cx; val py = sin(a).toFloat() * r + cy
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close(); return path
    }

    private fun drawEye(c: Canvas, p: Paint, l: Float, t: Float, m: Float, shape: EyeShape) {
        // The outer square is 7 modules wide, the ring 5 and the inner 3, which leaves a 1-module
        // frame and a 1-module gap, as in a standard finder.
        val outer = RectF(l, t, l + 7 * m, t + 7 * m)
        val ring = RectF(l + m, t + m, l + 6 * m, t + 6 * m)
        val inner = RectF(l + 2 * m, t + 2 * m, l + 5 * m, t + 5 * m)
        when (shape) {
            EyeShape.SQUARE -> { c.drawPath(eyeRing(outer, ring, 0f, 0f, false), p); c.drawRect(inner, p) }
            EyeShape.ROUNDED -> { c.drawPath(eyeRing(outer, ring, m * 1.2f, m * 0.6f, false), p); c.drawRoundRect(inner, m * 0.6f, m * 0.6f, p) }
            EyeShape.BIG_ROUNDED -> { c.drawPath(eyeRing(outer, ring, m * 2.4f, m * 1.6f, false), p); c.drawRoundRect(inner, m * 1.2f, m * 1.2f, p) }
            EyeShape.CIRCLE -> { c.drawPath(eyeRing(outer, ring, 0f, 0f, true), p); c.drawOval(inner, p) }
            EyeShape.CIRCLE_SQUARE -> { c.drawPath(eyeRing(outer, ring, 0f, 0f, true), p); c.drawRoundRect(inner, m * 0.3f, m * 0.3f, p) }
            EyeShape.SQUARE_CIRCLE -> { c.drawPath(eyeRing(outer, ring, m * 0.4f, m * 0.2f, false), p); c.drawOval(inner, p) }
        }
    }

    private fun eyeRing(outer: RectF, ring: RectF, ro: Float, ri: Float, circle: Boolean): Path {
        // EVEN_ODD fill cuts the second shape out of the first, so only the frame between them is
        // painted.
        val path = Path(); path.fillType = Path.FillType.EVEN_ODD
        if (circle) { path.addOval(outer, Path.Direction.CW); path.addOval(ring, Path.Direction.CW) }
        else { path.addRoundRect(outer, ro, ro, Path.Direction.CW); path.addRoundRect(ring, ri, ri, Path.Direction.CW) }
        return path
    }

    /** 本地回扫校验 */
    suspend fun validate(b: Bitmap, text: String): Boolean {
        val small = scaleTo(b, 1024)                   // 先缩小
        // Trying both white and black backgrounds, each plain and inverted, lets transparent or
        // light-on-dark renders pass. A pass needs an exact raw-value match.
        for (under in listOf(Color.WHITE, Color.BLACK)) {
            val flat = flatten(small, under)
            if (scanOnce(flat).any { it.rawValue == text }) return true
            if (scanOnce(invert(flat)).any { it.rawValue == text }) return true
        }
        return false
    }

    /**
     * Weights the channels 0.299, 0.587 and 0.114 and divides by 255, giving a value from 0 for
     * black to 1 for white.
     */
    fun luminance(c: Int): Float = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f

    /**
     * Black on white differs by 1.0 and passes; the colours must differ by at least 0.4.
     */
    fun contrastOk(fg: Int, bg: Int): Boolean = abs(luminance(fg) - luminance(bg)) >= 0.4f
    /**
     * Clamps to 256..4096, so 100 becomes 256 and 5000 becomes 4096.
     */
    fun clampSize(n: Int) = min(4096, max(256, n))
}

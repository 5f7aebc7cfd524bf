/*
 * Pastes a replacement ARGB image into a PSD smart-object layer and returns a copy of that layer
 * whose pixelOverride holds the result. Linked files are read from the document's global info
 * blocks and matched to a layer by its Idnt string. An embedded PSD is turned into ARGB either
 * from its stored composite or by rendering its layers through Renderer. replace builds
 * homographies from the layer's eight corner values, may Lanczos-shrink the source first, then
 * inverse-samples every target pixel; when Warp.of yields a function it hands off to the
 * triangle-mesh path instead. pickStyle and refineShift push the layer's own original image back
 * through replace and compare the result with the layer's decoded pixels to choose an
 * interpolation and a sub-pixel offset.
 */
package com.talrito.psd

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 智能对象的替换渲染。
 *
 * 渲染流水：画布→文档矩阵 `canvasToDoc = squareToQuad(角点) · diag(1/W,1/H)`，再叠 fit 矩阵
 * （及降采样倍率）得 `imgToDoc`；用 `imgToDoc⁻¹` 把替换图反采样到模板包围盒，整包作为
 * LayerPixels 覆盖图层。有 warp 函数时改走网格三角化。
 * 直接贴图与内嵌 psd（replaceInner）共用同一条路径。
 */
object SmartObjects {

    /**
     * Keys cubic parameter used by cubicW; with -1 the four taps for a half-pixel offset are
     * -0.125, 0.625, 0.625, -0.125 and sum to 1.
     */
    private const val CUBIC_A = -1.0
    /**
     * Distance in target pixels that the fringe pass may reach outside a mesh triangle edge when
     * collecting extrapolated edge samples.
     */
    private const val FRINGE = 0.5
    /**
     * Upper bound on layerDiff's per-pixel mean, which sums four channel differences and so ranges
     * over 0..1020; refineShift does no shift search above it.
     */
    private const val MAX_SHIFT_DIFF = 120.0
    /**
     * An axis whose doc-pixels-per-image-pixel scale falls below this is Lanczos-shrunk before
     * sampling, so bicubic or bilinear sampling does not alias.
     */
    private const val PRESCALE_BELOW = 0.5

    /**
     * Thrown for every case replace cannot render: not a smart object, no corners, degenerate or
     * singular transforms, an unhandled warp style, or a missing embedded PSD.
     */
    class Unsupported(msg: String) : Exception(msg)

    /** 顶层链接文件：lnk2/lnkD/lnk3/lnkE 块。 */
    fun linkedFiles(psd: PsdFile): List<LinkedFile> {
        /**
         * All four block keys feed one list, in key order and then in file order within each
         * block.
         */
        val out = ArrayList<LinkedFile>()
        for (key in listOf("lnk2", "lnkD", "lnk3", "lnkE")) {
            val b = psd.globalInfo[key] ?: continue
            // b[0] is treated as the block's byte offset in psd.data and b[1] as its length; the
            // walk stops at their sum.
            var p = b[0]
            val end = b[0] + b[1]
            // Each entry starts with a size field read by i64 and then the payload; a non-positive
            // size or one that overruns the block ends the walk for this key.
            while (p + 8 <= end) {
                val r = Bin(psd.data, p)
                val size = r.i64()
                if (size <= 0 || r.p + size > end) break
                val start = r.p
                // An entry that fails to parse is dropped, but p still advances by its declared
                // size, so the following entries are still read.
                runCatching { out.add(readItem(r, size.toInt() + start)) }
                // 条目按 4 字节对齐
                p = start + ((3 + size) and 3L.inv()).toInt()
            }
        }
        return out
    }

    /**
     * Parses one linked-file entry: a four-character type, a skipped 32-bit field, a Pascal-string
     * id, a Unicode name, the file type, a skipped four-character field and a data length. An
     * optional descriptor is consumed only to move the reader past it.
     */
    @Throws(PsdException::class)
    private fun readItem(r: Bin, end: Int): LinkedFile {
        val type = r.str4()
        r.i32()
        val id = r.pascal(1)
        val name = r.ustr()
        val fileType = r.str4()
        r.str4()
        val dataLen = r.i64()
        val hasOpenDesc = r.u8() != 0
        if (hasOpenDesc) Descriptor.readVersioned(r)
        // Bytes are kept only for type liFD and only when the declared length fits before end;
        // every other entry gets null data.
        val data = if (type == "liFD" && dataLen > 0 && r.p + dataLen <= end) r.bytes(dataLen.toInt()) else null
        return LinkedFile(id, type, name, fileType, data)
    }

    /**
     * Returns the first linked file whose id equals the layer's Idnt descriptor string, or null
     * for non-smart-object layers or a missing or non-string Idnt.
     */
    fun linkedFileOf(psd: PsdFile, l: Layer, files: List<LinkedFile> = linkedFiles(psd)): LinkedFile? {
        val so = l.smartObject ?: return null
        val id = so.descriptor["Idnt"] as? String ?: return null
        return files.firstOrNull { it.id == id }
    }

    /**
     * Checks the four-byte PSD signature and requires at least one byte after it.
     */
    fun isPsd(data: ByteArray): Boolean =
        data.size > 4 && data[0] == '8'.code.toByte() && data[1] == 'B'.code.toByte() &&
            data[2] == 'P'.code.toByte() && data[3] == 'S'.code.toByte()

    // ───── 把内嵌 PSD 渲成画布 ─────────────────────────────────────────

    /** 把内嵌 PSD 渲成画布 ARGB。preferComposite=true 优先用其自带合成图（快）；
     *  false 或无合成图时渲染全图层（较慢）。 */
    fun renderEmbeddedPsd(data: ByteArray, preferComposite: Boolean = true): ArgbImage? {
        // Data that is not a PSD gives null rather than an exception; parse errors from PsdParser
        // are not caught here.
        if (!isPsd(data)) return null
        val inner = PsdParser.parse(data)
        // If the file has no usable composite, this falls through to the full layer render even
        // when the composite was preferred.
        if (preferComposite) compositeArgb(inner)?.let { return it }
        return canvasToArgb(Renderer(inner).render())
    }

    /** 取 PSD 自带的合成图（快）。 */
    fun compositeArgb(f: PsdFile): ArgbImage? {
        // Assumes one byte per channel sample; colorMode 1 (grayscale) reads its single channel
        // for red, green and blue alike.
        val ch = PsdParser.decodeComposite(f) ?: return null
        val n = f.width * f.height
        val gray = f.colorMode == 1
        val cc = if (gray) 1 else 3
        if (ch.size < cc) return null
        // An extra channel counts as alpha when the file has layers or when it is the only extra
        // channel; otherwise every pixel is opaque.
        val alpha = if (ch.size > cc && (f.layers.isNotEmpty() || ch.size == cc + 1)) ch[cc] else null
        val px = IntArray(n)
        for (i in 0 until n) {
            val a = if (alpha != null) (alpha[i].toInt() and 0xFF) else 255
            fun c(k: Int) = if (gray) (ch[0][i].toInt() and 0xFF) else (ch[k][i].toInt() and 0xFF)
            px[i] = (a shl 24) or (c(0) shl 16) or (c(1) shl 8) or c(2)
        }
        return ArgbImage(f.width, f.height, px)
    }

    /**
     * Canvas holds four floats per pixel, premultiplied and in 0..1; colors are divided by alpha
     * and scaled to bytes, and pixels with alpha ≤ 0 stay 0 (fully transparent black).
     */
    fun canvasToArgb(c: Canvas): ArgbImage {
        val n = c.width * c.height
        val out = IntArray(n)
        val p = c.px
        for (i in 0 until n) {
            val a = p[i * 4 + 3].coerceIn(0f, 1f)
            if (a <= 0f) continue
            fun ch(k: Int) = (p[i * 4 + k] / a * 255f).roundToInt().coerceIn(0, 255)
            out[i] = ((255f * a).roundToInt() shl 24) or (ch(0) shl 16) or (ch(1) shl 8) or ch(2)
        }
        return ArgbImage(c.width, c.height, out)
    }

    // ───── 角点与 warp ────────────────────────────────────────────────

    /** 8 角（文档像素坐标）：nonAffine 优先，否则 transform。 */
    fun corners(so: SmartObjectInfo): DoubleArray? =
        so.nonAffine?.takeIf { it.size == 8 } ?: so.transform?.takeIf { it.size == 8 }

    /**
     * Decides whether the warp descriptor really distorts. warpNone is flat; warpCustom is flat
     * when its mesh matches a uniform grid. Other styles are flat only when warpValue is a number
     * within 1e-9 of zero and both perspective values are too. A missing or non-numeric warpValue
     * counts as a warp.
     */
    fun hasWarp(so: SmartObjectInfo): Boolean {
        val w = so.warp ?: return false
        val st = w["warpStyle"] as? String ?: return false
        if (st == "warpNone") return false
        if (st == "warpCustom") return !customWarpIsIdentity(so)
        if ((w["warpValue"] as? Number)?.toDouble()?.let { abs(it) > 1e-9 } == false) {
            return listOf("warpPerspective", "warpPerspectiveOther").any {
                abs((w[it] as? Number)?.toDouble() ?: 0.0) > 1e-9
            }
        }
        return true
    }

    /** warpCustom 的 4×4 网格点是否与 bounds 上的均匀网格一致（即无实际扭曲）。 */
    private fun customWarpIsIdentity(so: SmartObjectInfo): Boolean {
        // No readable mesh counts as no distortion, while a mesh of any size other than sixteen
        // points counts as distorted.
        val pts = customWarpPoints(so) ?: return true
        val w = so.width; val h = so.height
        if (pts.size != 32 || w <= 0 || h <= 0) return false
        val b = so.warp?.obj("bounds")
        val bl = b?.num("Left") ?: 0.0; val bt = b?.num("Top ") ?: 0.0
        val br = b?.num("Rght") ?: w; val bb = b?.num("Btom") ?: h
        // Tolerance is 1% of the smart-object width or height; for width 300 and bounds 0..300,
        // column 1 must lie within 3 of 100.
        val tol = max(w, 1.0) * 0.01; val tolH = max(h, 1.0) * 0.01
        for (j in 0 until 4) for (i in 0 until 4) {
            val exp0 = bl + (br - bl) * i / 3.0
            val exp1 = bt + (bb - bt) * j / 3.0
            val idx = (j * 4 + i) * 2
            if (abs(pts[idx] - exp0) > tol || abs(pts[idx + 1] - exp1) > tolH) return false
        }
        return true
    }

    /** 自定义 warp 的网格控制点，交错排列为 x,y,x,y…。 */
    fun customWarpPoints(so: SmartObjectInfo): DoubleArray? {
        val warp = so.warp ?: return null
        val env = warp.obj("customEnvelopeWarp") ?: return null
        val mesh = env.obj("meshPoints") ?: return null
        val xs = customWarpPointsVals(mesh, "Hrzn") ?: return null
        val ys = customWarpPointsVals(mesh, "Vrtc") ?: return null
        if (xs.size != ys.size) return null
        // Interleaves the two lists, so k even reads xs[k/2] and k odd reads ys[k/2]; lists of
        // different length give null.
        return DoubleArray(xs.size * 2) { k -> if (k % 2 == 0) xs[k / 2] else ys[k / 2] }
    }

    /**
     * Non-numeric list items are dropped, which can make the two lists differ in length;
     * customWarpPoints rejects that case.
     */
    private fun customWarpPointsVals(mesh: Map<String, Any?>, k: String): DoubleArray? =
        when (val v = mesh[k]) {
            is UnitList -> v.values
            is List<*> -> v.mapNotNull { (it as? Number)?.toDouble() }.toDoubleArray()
            else -> null
        }

    // ───── 3×3 变换工具（行主序） ──────────────────────────────────────
    fun squareToQuad(q: DoubleArray): DoubleArray {
        // Builds the row-major homography taking the unit square corners (0,0),(1,0),(1,1),(0,1)
        // to q0..q3. A parallelogram gives an affine result: for corners
        // (0,0),(10,0),(10,10),(0,10) it returns the matrix diag(10,10,1).
        val x0 = q[0]; val y0 = q[1]; val x1 = q[2]; val y1 = q[3]
        val x2 = q[4]; val y2 = q[5]; val x3 = q[6]; val y3 = q[7]
        val dx3 = x0 - x1 + x2 - x3
        val dy3 = y0 - y1 + y2 - y3
        if (abs(dx3) < 1e-9 && abs(dy3) < 1e-9) {
            return doubleArrayOf(x1 - x0, x3 - x0, x0, y1 - y0, y3 - y0, y0, 0.0, 0.0, 1.0)
        }
        val dx1 = x1 - x2; val dx2 = x3 - x2
        val dy1 = y1 - y2; val dy2 = y3 - y2
        val det = dx1 * dy2 - dx2 * dy1
        val g = (dx3 * dy2 - dx2 * dy3) / det
        val h = (dx1 * dy3 - dx3 * dy1) / det
        return doubleArrayOf(
            x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
            y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
            g, h, 1.0
        )
    }

    /**
     * Row-major product a·b, so mul3(a,b) applied to a point runs b first and a second.
     */
    fun mul3(a: DoubleArray, b: DoubleArray): DoubleArray {
        val o = DoubleArray(9)
        for (i in 0 until 9) {
            val r = i / 3; val c = i % 3
            o[i] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c]
        }
        return o
    }

    /**
     * Inverts through cofactors and the determinant; returns null when |det| < 1e-12, which
     * callers turn into Unsupported.
     */
    fun inv3(m: DoubleArray): DoubleArray? {
        val a = m[0]; val b = m[1]; val c = m[2]
        val d = m[3]; val e = m[4]; val f = m[5]
        val g = m[6]; val h = m[7]; val i = m[8]
        val co0 = e * i - f * h
        val co1 = -(d * i - f * g)
        val co2 = d * h - e * g
        val det = a * co0 + b * co1 + c * co2
        if (abs(det) < 1e-12) return null
        return doubleArrayOf(
            co0 / det, -(b * i - c * h) / det, (b * f - c * e) / det,
            co1 / det, (a * i - c * g) / det, -(a * f - c * d) / det,
            co2 / det, -(a * h - b * g) / det, (a * e - b * d) / det
        )
    }

    /** 图→模板 fit 矩阵（居中）。 */
    fun fitMatrix(iw: Int, ih: Int, cw: Double, ch: Double, fit: Fit): DoubleArray {
        // Scales the image into the template canvas and centres it. For a 200×100 image in a
        // 100×100 canvas, CONTAIN gives scale 0.5 and offset (0, 25), and COVER gives scale 1 and
        // offset (-50, 0).
        val sx0 = cw / iw; val sy0 = ch / ih
        val (sx, sy) = when (fit) {
            Fit.STRETCH -> sx0 to sy0
            Fit.CONTAIN -> min(sx0, sy0).let { it to it }
            Fit.COVER   -> max(sx0, sy0).let { it to it }
        }
        return doubleArrayOf(sx, 0.0, (cw - iw * sx) / 2.0, 0.0, sy, (ch - ih * sy) / 2.0, 0.0, 0.0, 1.0)
    }

    // ───── 核心：替换渲染 ──────────────────────────────────────────────

    /**
     * 把替换图按智能对象的角点贴成新图层。
     * dx、dy 为附加的文档像素平移。
     */
    fun replace(
        psd: PsdFile,
        l: Layer,
        img: ArgbImage,
        fit: Fit = Fit.CONTAIN,
        decoder: Renderer = Renderer(psd),
        interp: Interp = Interp.BICUBIC,
        dx: Double = 0.0,
        dy: Double = 0.0
    ): Layer {
        // Corners are document pixels; the canvas size falls back to the image size when the smart
        // object records no positive width or height.
        val so = l.smartObject ?: throw Unsupported("not a smart object: ${l.name}")
        val q0 = corners(so) ?: throw Unsupported("no transform")
        // The extra shift moves all four corners equally, so only the translation of the mapping
        // changes.
        val q = if (dx == 0.0 && dy == 0.0) q0 else DoubleArray(8) { (if (it % 2 == 0) q0[it] + dx else q0[it] + dy) }
        val cw = if (so.width > 0) so.width else img.width.toDouble()
        val chh = if (so.height > 0) so.height else img.height.toDouble()

        val m = squareToQuad(q)
        // Composing with diag(1/cw, 1/chh) lets canvas pixel coordinates enter squareToQuad as
        // unit-square coordinates.
        val canvasToDoc = mul3(m, doubleArrayOf(1.0 / cw, 0.0, 0.0, 0.0, 1.0 / chh, 0.0, 0.0, 0.0, 1.0))
        val fitM = fitMatrix(img.width, img.height, cw, chh, fit)

        // 文档像素/图像像素比，仅用于判退化
        val area = abs(polyArea(q))
        val s = sqrt(area / (cw * chh))
        // Corner area over canvas area gives a document-per-canvas scale; multiplying by the fit
        // scale gives document pixels per image pixel, and zero signals collapsed corners.
        val docPerImg = s * sqrt(abs(fitM[0] * fitM[4]))

        // 各轴缩放：平均边长/模板尺寸×fit；明显缩小时先做 Lanczos 降采样
        val sx = (replaceDist(q, 0, 1) + replaceDist(q, 3, 2)) / 2.0 / cw * abs(fitM[0])
        val sy = (replaceDist(q, 0, 3) + replaceDist(q, 1, 2)) / 2.0 / chh * abs(fitM[4])
        val tw = if (sx < PRESCALE_BELOW) max(1, (img.width * sx).roundToInt()) else img.width
        val th = if (sy < PRESCALE_BELOW) max(1, (img.height * sy).roundToInt()) else img.height
        val src = if (tw >= img.width && th >= img.height) img
        else lanczosDown(img, min(tw, img.width), min(th, img.height))
        // kx and ky restore original-image units, so imgToDoc accepts coordinates in the possibly
        // shrunk src while fitM still speaks in original pixels.
        val kx = img.width.toDouble() / src.width
        val ky = img.height.toDouble() / src.height
        if (docPerImg <= 0.0) throw Unsupported("degenerate transform")

        // 有 warp 函数时走网格扭曲，否则仿射/透视
        val wf = Warp.of(so)
        if (wf != null) return replaceWarped(psd, l, so, q, wf, src, kx, ky, fitM, cw, chh, decoder, interp)
        if (hasWarp(so)) {
            val ws = so.warp?.get("warpStyle")
            throw Unsupported("warp $ws")
        }

        // Chain order src pixel → original pixel (diag k) → canvas (fitM) → document
        // (canvasToDoc).
        val imgToDoc = mul3(mul3(canvasToDoc, fitM), doubleArrayOf(kx, 0.0, 0.0, 0.0, ky, 0.0, 0.0, 0.0, 1.0))
        val docToImg = inv3(imgToDoc) ?: throw Unsupported("singular transform")
        val docToCanvas = inv3(canvasToDoc) ?: throw Unsupported("singular transform")

        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (i in 0 until 4) {
            minX = min(minX, q[i * 2]); maxX = max(maxX, q[i * 2])
            minY = min(minY, q[i * 2 + 1]); maxY = max(maxY, q[i * 2 + 1])
        }
        // The target box is clamped to one document size beyond each edge, bounding memory for
        // corners far outside the document.
        val left = max(floor(minX).toInt(), -psd.width)
        val top = max(floor(minY).toInt(), -psd.height)
        val right = min(ceil(maxX).toInt(), psd.width * 2)
        val bottom = min(ceil(maxY).toInt(), psd.height * 2)
        val w = max(0, right - left)
        val h = max(0, bottom - top)
        val r = ByteArray(w * h); val g = ByteArray(w * h)
        val b = ByteArray(w * h); val a = ByteArray(w * h)

        // COVER 时裁掉模板画布以外的部分
        val clipCanvas = fit == Fit.COVER
        // Each target pixel centre is mapped back to source space; pixels whose source sample is
        // transparent stay zero.
        for (y in 0 until h) for (i in 0 until w) {
            val gx = left + i + 0.5; val gy = top + y + 0.5
            if (clipCanvas) {
                val wz = docToCanvas[6] * gx + docToCanvas[7] * gy + docToCanvas[8]
                val cx = (docToCanvas[0] * gx + docToCanvas[1] * gy + docToCanvas[2]) / wz
                val cy = (docToCanvas[3] * gx + docToCanvas[4] * gy + docToCanvas[5]) / wz
                // Under COVER the scaled image overhangs the template canvas, and this test drops
                // the overhanging part.
                if (cx < 0 || cy < 0 || cx > cw || cy > chh) continue
            }
            val wz = docToImg[6] * gx + docToImg[7] * gy + docToImg[8]
            // A non-positive homogeneous coordinate means the point lies beyond the perspective
            // horizon and has no valid preimage.
            if (wz <= 0) continue
            // The -0.5 converts a continuous coordinate into sample's convention, where integer
            // coordinates are pixel centres.
            val ix = (docToImg[0] * gx + docToImg[1] * gy + docToImg[2]) / wz - 0.5
            val iy = (docToImg[3] * gx + docToImg[4] * gy + docToImg[5]) / wz - 0.5
            val p = sample(src, ix, iy, interp)
            if ((p ushr 24) == 0) continue
            val idx = y * w + i
            a[idx] = (p ushr 24).toByte()
            r[idx] = ((p shr 16) and 0xFF).toByte()
            g[idx] = ((p shr 8) and 0xFF).toByte()
            b[idx] = (p and 0xFF).toByte()
        }

        // Returns a copy; the input layer keeps its bounds and pixels, and its existing mask is
        // reused in the override.
        val c = l.copy()
        c.left = left; c.top = top; c.right = left + w; c.bottom = top + h
        c.pixelOverride = LayerPixels(c, r, g, b, a, if (l.mask != null) decoder.pixels(l).mask else null)
        return c
    }

    /**
     * Euclidean distance between corners i and j of the eight-value corner array.
     */
    private fun replaceDist(q: DoubleArray, i: Int, j: Int): Double {
        val dx = q[i * 2] - q[j * 2]; val dy = q[i * 2 + 1] - q[j * 2 + 1]
        return sqrt(dx * dx + dy * dy)
    }

    // ── 网格扭曲 ─────────────────────────────────────────────────────

    /**
     * 网格扭曲：在 warp 子空间取 (N+1)² 个网格点，经 wf 与角点单应映到文档坐标，
     * 再逐三角按重心坐标反采样。第二遍（fringe）只处理外圈网格，为仍未填的边缘像素
     * 记下外推样本，最后统一补写。
     */
    private fun replaceWarped(
        psd: PsdFile, l: Layer, so: SmartObjectInfo, q: DoubleArray,
        wf: (Double, Double) -> DoubleArray, src: ArgbImage, kx: Double, ky: Double,
        fitM: DoubleArray, cw: Double, chh: Double, decoder: Renderer, interp: Interp
    ): Layer {
        // Grid positions are taken across Warp.bounds, sent through wf, and normalised against
        // Warp.frame to unit-square coordinates before the corner homography.
        val wb = Warp.frame(so)
        val wbb = Warp.bounds(so)
        val quad = squareToQuad(q)
        // Document pixels per frame unit, derived from areas just as replace does for the canvas.
        val s = sqrt(abs(polyArea(q)) / (wb.width * wb.height))
        // 网格密度：约每 6 文档像素一格，限 16..256
        val N = (max(cw, chh) * s / 6).toInt().coerceIn(16, 256)
        val gx = DoubleArray((N + 1) * (N + 1)); val gy = DoubleArray(gx.size)
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (j in 0..N) for (i in 0..N) {
            // Grid point (i, j) is stored at index (N + 1) * j + i, which the cell loop below
            // relies on.
            val ww = wf(wbb.left + wbb.width * i / N, wbb.top + wbb.height * j / N)
            val u = (ww[0] - wb.left) / wb.width; val v = (ww[1] - wb.top) / wb.height
            val wz = quad[6] * u + quad[7] * v + quad[8]
            val x = (quad[0] * u + quad[1] * v + quad[2]) / wz
            val y = (quad[3] * u + quad[4] * v + quad[5]) / wz
            val id = (N + 1) * j + i
            gx[id] = x; gy[id] = y
            minX = min(minX, x); maxX = max(maxX, x); minY = min(minY, y); maxY = max(maxY, y)
        }
        // One pixel of padding leaves room for the fringe pass, which looks up to one pixel beyond
        // each triangle box.
        val left = max(floor(minX).toInt() - 1, -psd.width)
        val top = max(floor(minY).toInt() - 1, -psd.height)
        val right = min(ceil(maxX).toInt() + 1, psd.width * 2)
        val bottom = min(ceil(maxY).toInt() + 1, psd.height * 2)
        val w = max(0, right - left); val h = max(0, bottom - top)
        val r = ByteArray(w * h); val g = ByteArray(w * h)
        val b = ByteArray(w * h); val a = ByteArray(w * h)
        // Marks pixels already claimed by some triangle, so overlapping triangles never write
        // twice and the fringe pass leaves filled pixels alone.
        val done = BooleanArray(w * h)
        // Maps a pixel index to its best fringe candidate as [score, canvas x, canvas y].
        val edge = HashMap<Int, DoubleArray>()
        // 每个网格单元拆成 (00,10,11)+(00,11,01) 两个三角；fringe 遍跳过内部单元
        for (fringe in listOf(false, true)) for (qy in 0 until N) for (qx in 0 until N) {
            // The fringe pass visits only cells on the outer ring, where qx or qy is 0 or N-1.
            if (fringe && qx in 1 until N - 1 && qy in 1 until N - 1) continue
            val i00 = (N + 1) * qy + qx; val i10 = i00 + 1; val i01 = i00 + N + 1; val i11 = i01 + 1
            // Each cell's triangle carries canvas coordinates spread evenly over cw and chh, which
            // become texture coordinates for the barycentric lookup.
            val tu0 = qx * cw / N; val tu1 = (qx + 1) * cw / N
            val tv0 = qy * chh / N; val tv1 = (qy + 1) * chh / N
            replaceWarpedTri(gx, gy, left, right, top, bottom, w, done, minX, maxX, minY, maxY, edge, src, interp, a, r, g, b, fitM, kx, ky, i00, i10, i11, tu0, tv0, tu1, tv0, tu1, tv1, fringe)
            replaceWarpedTri(gx, gy, left, right, top, bottom, w, done, minX, maxX, minY, maxY, edge, src, interp, a, r, g, b, fitM, kx, ky, i00, i11, i01, tu0, tv0, tu1, tv1, tu0, tv1, fringe)
        }
        // 边缘外推样本补写
        for ((id, gcx) in edge) {
            // Inverts fitM, which has scale and translation only, then divides by kx, ky to reach
            // src pixels; these writes come after both passes, so they land only on pixels left
            // empty.
            val p = sample(src, (gcx[1] - fitM[2]) / fitM[0] / kx - 0.5, (gcx[2] - fitM[5]) / fitM[4] / ky - 0.5, interp)
            val aa = (p ushr 24) and 0xFF
            if (aa == 0) continue
            a[id] = aa.toByte(); r[id] = ((p shr 16) and 0xFF).toByte()
            g[id] = ((p shr 8) and 0xFF).toByte(); b[id] = (p and 0xFF).toByte()
        }

        val c = l.copy()
        c.left = left; c.top = top; c.right = left + w; c.bottom = top + h
        c.pixelOverride = LayerPixels(c, r, g, b, a, if (l.mask != null) decoder.pixels(l).mask else null)
        return c
    }

    /**
     * 单个网格三角的反采样。fringe=false 时填三角内的像素并标记 done；
     * fringe=true 时对三角外 FRINGE 像素以内、仍未填的像素，按最小重心分量保留最优外推样本到 edge。
     */
    private fun replaceWarpedTri(
        gx: DoubleArray, gy: DoubleArray, left: Int, right: Int, top: Int, bottom: Int, w: Int, done: BooleanArray,
        minX: Double, maxX: Double, minY: Double, maxY: Double, edge: HashMap<Int, DoubleArray>,
        src: ArgbImage, interp: Interp, a: ByteArray, r: ByteArray, g: ByteArray, b: ByteArray,
        fitM: DoubleArray, kx: Double, ky: Double, i0: Int, i1: Int, i2: Int,
        c0x: Double, c0y: Double, c1x: Double, c1y: Double, c2x: Double, c2y: Double, fringe: Boolean
    ) {
        // Rasterises one mapped triangle with vertices i0, i1, i2 whose canvas coordinates are
        // (c0x, c0y), (c1x, c1y) and (c2x, c2y), interpolating canvas coordinates by barycentric
        // weights.
        val x0 = gx[i0]; val y0 = gy[i0]; val x1 = gx[i1]; val y1 = gy[i1]; val x2 = gx[i2]; val y2 = gy[i2]
        // Twice the signed area; near-zero triangles are skipped, and the sign is carried through
        // the weight formulas so either winding works.
        val dai = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)
        if (abs(dai) < 1e-12) return
        val mg = if (fringe) 1 else 0
        // The scan box is clipped to the output rectangle; in fringe mode it grows by one pixel
        // each way.
        val tx0 = max(left, floor(min(x0, min(x1, x2))).toInt() - mg)
        val tx1 = min(right - 1, ceil(max(x0, max(x1, x2))).toInt() + mg)
        val ty0 = max(top, floor(min(y0, min(y1, y2))).toInt() - mg)
        val ty1 = min(bottom - 1, ceil(max(y0, max(y1, y2))).toInt() + mg)
        // 三个顶点到对边的高（像素），把重心分量换算成到边的距离
        val d0 = abs(dai) / hypot(x2 - x1, y2 - y1)
        val d1 = abs(dai) / hypot(x2 - x0, y2 - y0)
        val d2 = abs(dai) / hypot(x1 - x0, y1 - y0)
        for (py in ty0..ty1) for (px in tx0..tx1) {
            val id = (py - top) * w + (px - left)
            if (done[id]) continue
            val sx = px + 0.5; val sy = py + 0.5
            // w1, w2 and w0 are the barycentric weights of the pixel centre; all three are ≥ 0
            // inside the triangle.
            val w1 = ((sx - x0) * (y2 - y0) - (x2 - x0) * (sy - y0)) / dai
            val w2 = ((x1 - x0) * (sy - y0) - (sx - x0) * (y1 - y0)) / dai
            val w0 = 1.0 - w1 - w2
            val cx = w0 * c0x + w1 * c1x + w2 * c2x; val cy = w0 * c0y + w1 * c1y + w2 * c2y
            if (fringe) {
                // 只收距三角各边不足 FRINGE 像素、且在网格包围盒内的点
                if (-w0 * d0 >= FRINGE || -w1 * d1 >= FRINGE || -w2 * d2 >= FRINGE) continue
                if (sx < minX || sx > maxX || sy < minY || sy > maxY) continue
                // The least weight measures how far outside the triangle the point lies; the least
                // negative score over all fringe triangles wins, and scores under -1 are dropped.
                val score = min(w0, min(w1, w2)); if (score < -1.0) continue
                val old = edge[id]; if (old == null || score > old[0]) edge[id] = doubleArrayOf(score, cx, cy)
                continue
            }
            // 三角内（含数值容差）才采样并锁定
            if (w0 < -1e-7 || w1 < -1e-7 || w2 < -1e-7) continue
            // A pixel is locked even if its sample turns out transparent, so no later triangle or
            // fringe candidate overwrites it.
            done[id] = true
            // Same canvas-to-src conversion as the edge pass.
            val p = sample(src, (cx - fitM[2]) / fitM[0] / kx - 0.5, (cy - fitM[5]) / fitM[4] / ky - 0.5, interp)
            val aa = (p ushr 24) and 0xFF
            if (aa == 0) continue
            a[id] = aa.toByte(); r[id] = ((p shr 16) and 0xFF).toByte()
            g[id] = ((p shr 8) and 0xFF).toByte(); b[id] = (p and 0xFF).toByte()
        }
    }

    /**
     * Four-by-four tap filter, cubic or linear; only two linear taps per axis carry weight. Colors
     * are weighted by each tap's alpha and then divided by total alpha, so transparent neighbours
     * add no color. Fully transparent taps are skipped, so near the image border or a hole the
     * summed weight, and with it alpha, falls off.
     */
    private fun sample(src: ArgbImage, ix: Double, iy: Double, interp: Interp): Int {
        val sw = src.width; val sh = src.height; val sp = src.px
        // Samples more than one pixel outside the source return transparent at once.
        if (ix < -1 || iy < -1 || ix > sw || iy > sh) return 0
        val x0 = floor(ix).toInt(); val y0 = floor(iy).toInt()
        val fx = ix - x0; val fy = iy - y0
        val cub = interp == Interp.BICUBIC
        // Horizontal weights for offsets -1..2 from x0; for fx 0.25 with BICUBIC these are
        // cubicW(1.25), cubicW(0.25), cubicW(0.75), cubicW(1.75).
        val wx = doubleArrayOf(sampleW(cub, 1 + fx), sampleW(cub, fx), sampleW(cub, 1 - fx), sampleW(cub, 2 - fx))
        var sa = 0.0; var sr = 0.0; var sg = 0.0; var sb = 0.0
        for (dy in -1..2) {
            val yy = y0 + dy; if (yy < 0 || yy >= sh) continue
            val wy = sampleW(cub, fy - dy); if (wy == 0.0) continue
            val row = yy * sw
            for (dx in -1..2) {
                val xx = x0 + dx; if (xx < 0 || xx >= sw) continue
                val p = sp[row + xx]; val sa8 = (p ushr 24) and 0xFF; if (sa8 == 0) continue
                val wgt = wx[dx + 1] * wy
                val aa = sa8 * wgt; sa += aa
                sr += ((p shr 16) and 0xFF) * aa; sg += ((p shr 8) and 0xFF) * aa; sb += (p and 0xFF) * aa
            }
        }
        val a = sa.roundToInt().coerceIn(0, 255)
        if (a == 0) return 0
        // Dividing by the larger of the exact and rounded alpha keeps rounding from pushing colors
        // up; the 0..255 clamp also covers cubic overshoot.
        val den = max(sa, a.toDouble())
        val ro = (sr / den).roundToInt().coerceIn(0, 255)
        val go = (sg / den).roundToInt().coerceIn(0, 255)
        val bo = (sb / den).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (ro shl 16) or (go shl 8) or bo
    }

    /**
     * Bilinear uses the tent 1-|t|, which is zero beyond one pixel.
     */
    private fun sampleW(cub: Boolean, t: Double): Double = if (cub) cubicW(t) else max(0.0, 1 - abs(t))
    /**
     * Piecewise Keys cubic with parameter CUBIC_A, zero from distance 2 on.
     */
    private fun cubicW(t: Double): Double {
        val x = abs(t); val a = CUBIC_A
        return if (x < 1) ((2 + a) * x - (3 + a)) * x * x + 1
        else if (x < 2) (((x - 5) * x + 8) * x - 4) * a
        else 0.0
    }

    // ───── 选插值与亚像素平移 ──────────────────────────────────────────

    /** 选插值 + 迭代亚像素对齐。 */
    fun pickStyle(psd: PsdFile, l: Layer, original: ArgbImage, decoder: Renderer = Renderer(psd)): SoStyle {
        // bicubic 与 bilinear 各贴一次，取与原图层差小者，再做 dx,dy 微调。
        // 任何异常都退回默认样式。
        return try {
            // Reference is the layer's current decoded pixels; the original image is then
            // re-pasted with STRETCH under both interpolations and scored against it.
            val ref = decoder.pixels(l)
            val c = replace(psd, l, original, Fit.STRETCH, decoder, Interp.BICUBIC)
            val b = replace(psd, l, original, Fit.STRETCH, decoder, Interp.BILINEAR)
            val ec = layerDiff(l, ref, c)
            val eb = layerDiff(l, ref, b)
            // Ties go to BICUBIC, and refinement starts from the winning render so its error need
            // not be computed again.
            if (eb < ec) refineShift(psd, l, original, decoder, Interp.BILINEAR, ref, b, curDiff = eb)
            else refineShift(psd, l, original, decoder, Interp.BICUBIC, ref, c, curDiff = ec)
        } catch (e: Exception) {
            // Any failure, including Unsupported from replace, yields the default style.
            SoStyle()
        }
    }

    /** 迭代亚像素对齐（最多 2 轮）：估平移 δ，按 0.05px 取整后重贴复测，误差未降到 90% 以下即停。 */
    fun refineShift(psd: PsdFile, l: Layer, original: ArgbImage, decoder: Renderer,
                    interp: Interp, ref: LayerPixels, cur: Layer,
                    curDiff: Double = layerDiff(l, ref, cur)): SoStyle {
        // best holds the accepted interpolation and shift, bc its error, and curl the render used
        // for the next gradient estimate.
        var best = SoStyle(interp); var bc = curDiff; var curl = cur
        // 平均差过大说明是几何错位而非亚像素漂移，不做微调
        if (bc > MAX_SHIFT_DIFF) return best
        repeat(2) {
            // A null estimate, the bound check or a lack of improvement returns from refineShift
            // itself, because repeat takes an inline lambda.
            val d = estimateShift(l, ref, curl) ?: return best
            // 取整到 1/20 像素
            val fu = 20.0
            // Rounds the running shift to 1/20 px; a current 0 plus an estimate of 0.337 gives
            // 6.74, rounded to 7, so 0.35.
            val nx = ((best.dx + d[0]) * fu).roundToInt() / fu; val ny = ((best.dy + d[1]) * fu).roundToInt() / fu
            // 每分量 ≤1px，且变化需 ≥0.1px
            if (abs(nx) > 1.0 || abs(ny) > 1.0 || (abs(nx - best.dx) < 0.1 && abs(ny - best.dy) < 0.1)) return best
            val t = replace(psd, l, original, Fit.STRETCH, decoder, interp, nx, ny)
            val e2 = layerDiff(l, ref, t)
            // A step is kept only if the error drops below 90% of the current error; otherwise the
            // previous style stands.
            if (e2 >= 0.9 * bc) return best
            best = SoStyle(interp, nx, ny); bc = e2; curl = t
        }
        return best
    }

    /** 最小二乘估平移 δ：ref − cur ≈ J·δ（预乘空间，J 为 cur 的梯度）。方程组近奇异时返回 null。 */
    private fun estimateShift(a: Layer, pa: LayerPixels, b: Layer): DoubleArray? {
        // Only a render made by replace has a pixelOverride; without one there is nothing to
        // estimate from.
        val pb = b.pixelOverride ?: return null
        val x0 = min(a.left, b.left); val x1 = max(a.right, b.right)
        val y0 = min(a.top, b.top); val y1 = max(a.bottom, b.bottom)
        var sxx = 0.0; var sxy = 0.0; var syy = 0.0; var sxr = 0.0; var syr = 0.0
        val pA = IntArray(4); val pB = IntArray(4); val mx = IntArray(4); val px = IntArray(4); val my = IntArray(4); val py = IntArray(4)
        for (y in y0 until y1) for (x in x0 until x1) {
            premul(a, pa, x, y, pA); premul(b, pb, x, y, pB)
            // Pixels transparent in both layers add nothing; the union of both bounds is scanned,
            // with pixels outside a layer reading as zero.
            if (pA[3] == 0 && pB[3] == 0) continue
            premul(b, pb, x - 1, y, mx); premul(b, pb, x + 1, y, px)
            premul(b, pb, x, y - 1, my); premul(b, pb, x, y + 1, py)
            for (c in 0..3) {
                // Central-difference gradient of the current render and the residual ref − cur,
                // summed over all four premultiplied channels into 2×2 normal equations.
                val ix = (px[c] - mx[c]) / 2.0; val iy = (py[c] - my[c]) / 2.0; val r = (pA[c] - pB[c]).toDouble()
                sxx += ix * ix; sxy += ix * iy; syy += iy * iy; sxr += ix * r; syr += iy * r
            }
        }
        val det = sxx * syy - sxy * sxy
        // Rejects near-singular systems relative to the squared trace, such as flat content or
        // edges running one way only.
        if (det <= (sxx + syy) * (sxx + syy) * 1e-9 || det == 0.0) return null
        // Solves the 2×2 system by Cramer's rule and negates it, since moving the placement by +δ
        // changes the render by about −J·δ.
        return doubleArrayOf(-(syy * sxr - sxy * syr) / det, -(sxx * syr - sxy * sxr) / det)
    }

    /**
     * Writes premultiplied integer RGBA into o; outside the layer every value is 0, and a missing
     * alpha array counts as opaque.
     */
    private fun premul(l: Layer, p: LayerPixels, x: Int, y: Int, o: IntArray) {
        if (x < l.left || y < l.top || x >= l.right || y >= l.bottom) { o.fill(0); return }
        val idx = (y - l.top) * (l.right - l.left) + (x - l.left)
        val a = (p.a?.get(idx)?.toInt() ?: 255) and 0xFF
        o[0] = ((p.r?.get(idx)?.toInt() ?: 0) and 0xFF) * a / 255
        o[1] = ((p.g?.get(idx)?.toInt() ?: 0) and 0xFF) * a / 255
        o[2] = ((p.b?.get(idx)?.toInt() ?: 0) and 0xFF) * a / 255
        o[3] = a
    }

    /**
     * Mean over pixels visible in either layer of the summed absolute premultiplied RGBA
     * differences; no pixelOverride gives MAX_VALUE and no visible pixels gives 0.
     */
    private fun layerDiff(a: Layer, pa: LayerPixels, b: Layer): Double {
        val pb = b.pixelOverride ?: return Double.MAX_VALUE
        val x0 = min(a.left, b.left); val x1 = max(a.right, b.right)
        val y0 = min(a.top, b.top); val y1 = max(a.bottom, b.bottom)
        var sum = 0L; var n = 0L
        val pA = IntArray(4); val pB = IntArray(4)
        for (y in y0 until y1) for (x in x0 until x1) {
            premul(a, pa, x, y, pA); premul(b, pb, x, y, pB)
            if (pA[3] == 0 && pB[3] == 0) continue
            n++
            for (c in 0..3) sum += abs(pA[c] - pB[c])
        }
        return if (n == 0L) 0.0 else sum.toDouble() / n
    }

    // ───── 内嵌 PSD 当图层组 ───────────────────────────────────────────

    /** 内嵌 psd 的完整 PsdFile（无则 null）。 */
    fun innerPsd(psd: PsdFile, l: Layer, files: List<LinkedFile> = linkedFiles(psd)): PsdFile? {
        // Parses the linked data afresh on each call; non-PSD data or a missing link gives null.
        val data = linkedFileOf(psd, l, files)?.data ?: return null
        return if (isPsd(data)) PsdParser.parse(data) else null
    }

    /**
     * edit(inner) 返回内嵌 psd 编辑后的根树 → 渲成画布 → 贴回模板。
     */
    @Throws(Unsupported::class)
    fun replaceInner(psd: PsdFile, l: Layer, decoder: Renderer = Renderer(psd), edit: (PsdFile) -> GroupNode): Layer {
        // Missing embedded data is an Unsupported error, unlike innerPsd, which returns null.
        val inner = innerPsd(psd, l) ?: throw Unsupported("no embedded psd: ${l.name}")
        val root = edit(inner)
        // The edited root is rendered at the inner document's time, then stretched to fill the
        // template canvas.
        val canvas = canvasToArgb(Renderer(inner, Timeline.docTime(inner), root).render())
        return replace(psd, l, canvas, Fit.STRETCH, decoder)
    }

    /** 按 layer index 把替换图层换进树。 */
    fun replaceInTree(root: GroupNode, repl: Map<Int, Layer>): GroupNode {
        // Swaps layers by index, the group's own layer included, and rebuilds every node, so the
        // input tree is not changed.
        fun ml(l: Layer) = repl[l.index] ?: l
        fun m(g: GroupNode): GroupNode = GroupNode(g.layer?.let(::ml), g.children.map { n ->
            when (n) { is LayerNode -> LayerNode(ml(n.layer)); is GroupNode -> m(n) }
        }.toMutableList())
        return m(root)
    }

    /** shoelace 有向面积。 */
    private fun polyArea(q: DoubleArray): Double {
        // Shoelace over the four corners taken in order; a 10 by 10 square gives ±100 depending on
        // winding, so callers take abs.
        var s = 0.0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            s += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1]
        }
        return s / 2.0
    }

    // ───── Lanczos 降采样（抗混叠；不缩小的轴保持原样） ─────────────────
    private fun lanczos(x: Double): Double {
        // Lanczos-3 kernel sinc(x)·sinc(x/3), zero from |x| = 3 on.
        if (x == 0.0) return 1.0
        if (x <= -3 || x >= 3) return 0.0
        val px = PI * x
        return 3.0 * sin(px) * sin(px / 3.0) / (px * px)
    }

    private fun lanczosWeights(n: Int, dn: Int): Pair<IntArray, Array<FloatArray>> {
        // When shrinking, the kernel is stretched by scale so each output pixel averages over its
        // whole source footprint.
        val scale = n.toDouble() / dn; val sc = max(1.0, scale)
        val rad = 3 * sc
        val start = IntArray(dn); val w = Array(dn) { FloatArray(0) }
        for (i in 0 until dn) {
            // Source coordinate of output pixel i's centre; for n 400 and dn 100, i = 0 gives c =
            // 1.5 and taps -10..13, whose negative taps all fold onto pixel 0.
            val c = (i + 0.5) * scale - 0.5
            val lo = ceil(c - rad).toInt(); val hi = floor(c + rad).toInt()
            val cl = max(0, lo); val ch = min(n - 1, hi)
            start[i] = cl
            val ws = DoubleArray(ch - cl + 1)
            // 越界的抽头并到边缘像素上
            for (k in lo..hi) { val idx = k.coerceIn(cl, ch); ws[idx - cl] += lanczos((k - c) / sc) }
            // Normalising makes the weights sum to 1 after folding, so flat regions keep their
            // value.
            val sum = ws.sum()
            w[i] = FloatArray(ws.size) { (ws[it] / sum).toFloat() }
        }
        return start to w
    }

    /** 预乘 Lanczos 分离式降采样（先横后纵）。 */
    internal fun lanczosDown(img: ArgbImage, tw: Int, th: Int): ArgbImage {
        // Premultiplies first so transparent pixels carry no color into their neighbours during
        // filtering.
        val sw = img.width; val sh = img.height
        val pr = FloatArray(sw * sh * 4)
        for (i in 0 until sw * sh) {
            val p = img.px[i]; val a = (p ushr 24) and 0xFF; val f = a / 255f
            pr[i * 4] = ((p shr 16) and 0xFF) * f; pr[i * 4 + 1] = ((p shr 8) and 0xFF) * f
            pr[i * 4 + 2] = (p and 0xFF) * f; pr[i * 4 + 3] = a.toFloat()
        }
        // An axis that is not shrunk gets one weight of 1 per pixel, so that pass copies its input
        // unchanged.
        val (xs, xw) = if (tw < sw) lanczosWeights(sw, tw) else (IntArray(sw) { it }) to Array(sw) { floatArrayOf(1f) }
        val mw = xs.size
        val tmp = FloatArray(mw * sh * 4)
        // Horizontal pass into tmp, mw wide and sh high; the vertical pass then reads tmp with a
        // stride of mw * 4.
        for (y in 0 until sh) for (x in 0 until mw) {
            val wts = xw[x]; var rR = 0f; var gG = 0f; var bB = 0f; var aA = 0f
            var p = (y * sw + xs[x]) * 4
            for (k in wts.indices) { val wt = wts[k]; rR += pr[p] * wt; gG += pr[p + 1] * wt; bB += pr[p + 2] * wt; aA += pr[p + 3] * wt; p += 4 }
            val o = (y * mw + x) * 4; tmp[o] = rR; tmp[o + 1] = gG; tmp[o + 2] = bB; tmp[o + 3] = aA
        }
        val (ys, yw) = if (th < sh) lanczosWeights(sh, th) else (IntArray(sh) { it }) to Array(sh) { floatArrayOf(1f) }
        val mh = ys.size
        val out = IntArray(mw * mh)
        for (y in 0 until mh) {
            val wts = yw[y]
            for (x in 0 until mw) {
                var rR = 0f; var gG = 0f; var bB = 0f; var aA = 0f
                var p = (ys[y] * mw + x) * 4
                for (k in wts.indices) { val wt = wts[k]; rR += tmp[p] * wt; gG += tmp[p + 1] * wt; bB += tmp[p + 2] * wt; aA += tmp[p + 3] * wt; p += mw * 4 }
                // Negative lobes can make sums dip below zero or overshoot; rounded alpha 0 stays
                // transparent and colors are clamped after unpremultiplying.
                val a = aA.roundToInt().coerceIn(0, 255); if (a == 0) continue
                val k = 255f / max(a.toFloat(), aA)
                fun c(v: Float) = (v * k).roundToInt().coerceIn(0, 255)
                out[y * mw + x] = (a shl 24) or (c(rR) shl 16) or (c(gG) shl 8) or c(bB)
            }
        }
        return ArgbImage(mw, mh, out)
    }
}

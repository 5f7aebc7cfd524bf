/*
 * Reads a PSD or PSB byte array in one forward pass. It checks the header, skips the color-mode
 * data, indexes the image resources, reads the layer records and their tagged blocks, then the
 * global tagged blocks. Payloads mostly stay in place: the code records [offset, length] pairs
 * into the PsdFile. A single Bin cursor carries the position through parse and its helpers, and
 * after each length-prefixed section the cursor is forced to that section's end, so a misread
 * block cannot shift later sections. Pixel decoding runs separately, on demand, from the stored
 * offsets via decodeChannel, decodeChannelRect and decodeComposite, which share unpackBits and
 * Inflater logic.
 */
package com.talrito.psd

import java.util.Arrays
import java.util.zip.Inflater

/** Parse a PSD/PSB into a [PsdFile] model. No compositing. */
object PsdParser {

    // PSB section lengths are 64-bit for these keys
    private val LONG_KEYS_PSB = setOf(
        "LMsk", "Lr16", "Lr32", "Layr", "Mt16", "Mt32", "Mtrn", "Alph",
        "FMsk", "lnk2", "FEid", "FXid", "PxSD"
    )

    /**
     * Throws PsdException on any header or layer-signature mismatch; the returned model refers
     * back into data by offset, so the same array is read again later by the decode functions.
     */
    fun parse(data: ByteArray): PsdFile {
        val f = PsdFile(data)
        val r = Bin(data)

        // ---- Header
        if (r.str4() != "8BPS") throw PsdException("not a PSD file")
        f.version = r.u16()
        if (f.version != 1 && f.version != 2)
            throw PsdException("unsupported version ${f.version}") // 1=PSD, 2=PSB
        r.skip(6) // reserved
        f.channels = r.u16(); f.height = r.i32(); f.width = r.i32()
        f.depth = r.u16(); f.colorMode = r.u16()
        // A 40000-pixel-wide image is rejected as PSD, where the limit is 30000, but accepted as
        // PSB, where the limit is 300000.
        val maxDim = if (f.isPsb) 300000 else 30000 // format limits: PSD 30000, PSB 300000
        if (f.width !in 1..maxDim || f.height !in 1..maxDim)
            throw PsdException("unsupported size ${f.width}x${f.height}")
        if (f.depth != 8) throw PsdException("only 8-bit supported (got ${f.depth})")
        if (f.colorMode != 3 && f.colorMode != 1)
            throw PsdException("only RGB/Gray supported (mode ${f.colorMode})")

        // ---- Color mode data (palette etc.) — skip
        r.skip(r.i32())

        // ---- Image resources
        val resLen = r.i32(); val resEnd = r.p + resLen
        // Twelve bytes is the smallest possible entry: 4 signature, 2 id, a 2-byte empty Pascal
        // name and a 4-byte size. Scanning stops at the first entry without an 8BIM signature.
        while (r.p + 12 <= resEnd) {
            if (r.str4() != "8BIM") break
            val id = r.u16(); r.pascal(2)
            val size = r.i32()
            // Only the payload position and size are kept; parseResources reads them afterwards
            // through fresh Bin cursors.
            f.resources[id] = intArrayOf(r.p, size)
            // Payloads are padded to an even length, so a size of 5 advances the cursor by 6.
            r.p += size + (size and 1)
        }
        // Jumping to the declared end discards any drift from the entry loop, including an early
        // break.
        r.p = resEnd
        parseResources(f)

        // ---- Layer + mask info
        f.lmAt = r.p
        // In PSB this length is read as 64-bit and narrowed to Int, as is the layer-info length
        // below.
        val lmLen = if (f.isPsb) r.i64().toInt() else r.i32()
        val lmEnd = r.p + lmLen
        if (lmLen > 0) {
            val liLen = if (f.isPsb) r.i64().toInt() else r.i32()
            val liEnd = r.p + liLen
            // parseLayerInfo consumes the records and assigns channel offsets; the cursor is then
            // reset to liEnd whatever it consumed.
            if (liLen > 0) parseLayerInfo(f, r)
            r.p = liEnd
            f.liEnd = liEnd
            // Global layer mask info (after layer info) — skip
            if (r.p + 4 <= lmEnd) { val gm = r.i32(); r.p += gm }
            // Global additional layer info (8BIM/8B64 blocks)
            parseGlobalInfo(f, r, lmEnd)
        }
        // Whatever the global blocks consumed, the merged image data begins exactly at lmEnd, and
        // decodeComposite starts there.
        r.p = lmEnd
        f.lmEnd = lmEnd
        f.imageDataOffset = r.p
        // The tree can only be built once every record, and therefore every section marker, has
        // been read.
        f.root = buildTree(f.layers)
        return f
    }

    // ---- Image resources → model fields.
    private fun parseResources(f: PsdFile) {
        // Each entry destructures the stored IntArray into offset and length; here the first four
        // payload bytes are read as a signed int.
        f.resources[0x040D]?.let { (off, _) ->
            f.globalAngle = Bin(f.data, off).i32().toDouble()
        }
        f.resources[0x0419]?.let { (off, _) ->
            f.globalAltitude = Bin(f.data, off).i32().toDouble()
        }
        f.resources[0x0421]?.let { (off, _) ->
            f.hasRealMergedData = f.data[off + 4] != 0.toByte()
        }
        f.resources[0x0433]?.let { (off, _) ->
            runCatching { f.timelineInfo = Descriptor.readVersioned(Bin(f.data, off)) }
        }
        // Resources are tried in the order 4000 then 4004, and the first one that yields an
        // animation wins.
        for (rid in intArrayOf(4000, 4004)) {
            val (off, len) = f.resources[rid] ?: continue
            // ISO_8859_1 maps each character to exactly one byte, so the pattern is the 4 raw tag
            // bytes.
            val i = indexOf(f.data, "AnDs".toByteArray(Charsets.ISO_8859_1), off, off + len)
            if (i >= 0) runCatching {
                // The descriptor is read 12 bytes past the tag start, that is, past the 4-byte tag
                // and 8 further bytes.
                f.animation = AnimationInfo(Descriptor.read(Bin(f.data, i + 12)))
            }
            if (f.animation != null) break
        }
    }

    // ---- Layer records + channel-data offsets.
    private fun parseLayerInfo(f: PsdFile, r: Bin) {
        // The count is signed: its raw value is kept, and its magnitude gives the number of
        // records, so -3 reads 3 layers.
        var n = r.i16()
        f.layerCountRaw = n
        n = kotlin.math.abs(n)
        for (i in 0 until n) {
            f.layers += readLayerRecord(f, r, i)
        }
        // channel image data follows, in layer order
        for (layer in f.layers) for (ch in layer.channels) {
            // Channel data sits after all records in the same layer and channel order, so offsets
            // come from summing the declared lengths without decoding anything.
            ch.offset = r.p
            r.p += ch.length.toInt()
        }
    }

    /**
     * Leaves the cursor exactly at the end of this record's extra data, where the next record
     * starts.
     */
    private fun readLayerRecord(f: PsdFile, r: Bin, index: Int): Layer {
        val layer = Layer(index)
        val recStart = r.p
        layer.top = r.i32(); layer.left = r.i32(); layer.bottom = r.i32(); layer.right = r.i32()
        val nch = r.u16()
        repeat(nch) {
            val id = r.i16()
            // Channel data lengths are 8 bytes in PSB and 4 in PSD.
            val len = if (f.isPsb) r.i64() else r.u32()
            layer.channels += ChannelInfo(id, len)
        }
        val sigAt = r.p // position of the blend-mode signature (8BIM)
        if (r.str4() != "8BIM") throw PsdException("bad blend signature in layer $index")
        layer.blendMode = r.str4()
        // Four single bytes: opacity, clipping, flags, and an ignored filler.
        layer.opacity = r.u8(); layer.clipping = r.u8() != 0; layer.flags = r.u8(); r.u8() // filler

        // The extra-data length covers the mask, blending ranges, name and all tagged blocks that
        // follow.
        val exLen = r.i32(); val exEnd = r.p + exLen
        val exStart = r.p
        // layer mask / adjustment data
        val maskLen = r.i32(); val maskEnd = r.p + maskLen
        if (maskLen > 0) layer.mask = readMask(r, maskLen)
        // Forcing the cursor to maskEnd makes the record layout independent of how many bytes
        // readMask consumed.
        r.p = maskEnd
        // blending ranges
        val brLen = r.i32(); r.p += brLen
        // The name is a Pascal string padded to a multiple of 4 bytes.
        layer.name = r.pascal(4)

        // record offsets:
        // 0 recStart, 1 sig, 2 exStart, 3 maskDataEnd, 4 blendingEnd(name), 5 exEnd
        layer.recordOffsets = intArrayOf(recStart, sigAt, exStart, maskEnd, r.p, exEnd)

        // additional layer info (8BIM/8B64) until exEnd
        while (r.p + 12 <= exEnd) {
            val sig = r.str4()
            if (sig != "8BIM" && sig != "8B64") break
            val key = r.str4()
            // Only keys listed in LONG_KEYS_PSB carry 8-byte lengths, and only in PSB.
            val len = if (f.isPsb && key in LONG_KEYS_PSB) r.i64().toInt() else r.i32()
            val start = r.p
            // The raw [offset, length] is stored before parsing, so a block stays reachable even
            // if parseLayerKey fails; a repeated key overwrites the earlier entry.
            layer.info[key] = intArrayOf(start, len)
            // A separate Bin keeps parse errors and over-reads from moving r, and failures are
            // collected in parseErrors instead of aborting the layer.
            runCatching { parseLayerKey(layer, key, Bin(f.data, start), len) }
                .onFailure { layer.parseErrors += "$key: ${it.message}" }
            // The cursor advances by the declared length whether or not the key was understood.
            r.p = start + len
        }
        r.p = exEnd
        return layer
    }

    private fun readMask(r: Bin, len: Int): MaskInfo {
        val start = r.p
        // The fixed part is the 16-byte rectangle, then default color and flags, 18 bytes in all.
        val m = MaskInfo(r.i32(), r.i32(), r.i32(), r.i32(), r.u8(), r.u8())
        m.at = start
        if (len >= 36) {
            // When flag bit 0x10 is set, a parameter byte follows, and each of its bits 1, 2, 4
            // and 8 adds 1, 8, 1 or 8 bytes; pf = 3 skips 9 bytes.
            if (m.flags and 0x10 != 0) { // mask parameters present
                val pf = r.u8()
                if (pf and 1 != 0) r.skip(1)
                if (pf and 2 != 0) r.skip(8)
                if (pf and 4 != 0) r.skip(1)
                if (pf and 8 != 0) r.skip(8)
            }
            // At least 18 bytes left means a second flag, color and rectangle set follows; realAt
            // records where it starts.
            if (len - (r.p - start) >= 18) {
                m.realAt = r.p
                m.realFlags = r.u8(); m.realDefaultColor = r.u8()
                m.realTop = r.i32(); m.realLeft = r.i32()
                m.realBottom = r.i32(); m.realRight = r.i32()
                m.hasReal = true
            }
        }
        return m
    }

    /** Parses one additional-layer-info block into the layer; unknown keys
     *  are ignored (the caller skips them via `len`). */
    private fun parseLayerKey(layer: Layer, key: String, r: Bin, len: Int) {
        // Branches match in order, so a key in Adjustments.KEYS is stored as raw bytes even if a
        // later branch names it too.
        when {
            key in Adjustments.KEYS -> layer.adjustData[key] = r.bytes(len)
            key == "vmsk" || key == "vsms" ->
                VectorMask.parse(r.bytes(len))?.let {
                    // A vsms block always replaces the vector mask, while vmsk only fills an empty
                    // one, so vsms wins in either order.
                    if (key == "vsms" || layer.vectorMask == null) layer.vectorMask = it
                }
            key in FillLayers.KEYS -> {
                r.i32() // version
                // The pair keeps the block key together with its descriptor, telling which fill
                // kind it is.
                layer.fill = key to Descriptor.read(r)
            }
            key == "luni" -> layer.name = r.ustr()
            key == "lyid" -> layer.id = r.i32()
            key == "iOpa" -> layer.fillOpacity = r.u8()
            key == "lsct" || key == "lsdk" -> {
                // Values 1, 2 and 3 map to open, closed and end markers; any other value,
                // including 0, gives NONE.
                layer.section = when (r.i32()) {
                    1 -> SectionType.OPEN; 2 -> SectionType.CLOSED; 3 -> SectionType.END
                    else -> SectionType.NONE
                }
                // With at least 12 bytes, a 4-byte signature is skipped and the group's blend key
                // is read.
                if (len >= 12) { r.str4(); layer.sectionBlend = r.str4() }
            }
            key == "lfx2" || key == "lmfx" -> { // modern + legacy layer effects container
                r.i32() // version
                layer.effects = Descriptor.readVersioned(r)
            }
            // Blocks are parsed in file order, so an lfxs before an lfx2 is later overwritten,
            // while an lfxs after one is ignored.
            key == "lfxs" -> { // layer effects, used only when none were set
                r.i32()
                val d = Descriptor.readVersioned(r)
                if (layer.effects == null) layer.effects = d
            }
            key == "tmln" -> { // timeline
                r.i32() // version
                layer.timeline = Descriptor.readVersioned(r)
            }
            key == "shmd" -> { // metadata entries
                // Each entry is a signature, a key, 4 skipped bytes, a length and then the
                // payload.
                val n = r.i32()
                repeat(n) {
                    r.str4() // sig
                    val k = r.str4()
                    r.skip(4) // flag + pad
                    val entryLen = r.i32()
                    val entryStart = r.p
                    layer.shmdKeys += k
                    when (k) {
                        "mlst" -> layer.frameStates = run {
                            // If reading at the payload start fails, one retry begins 4 bytes
                            // later; if both fail, frameStates becomes null.
                            val mark = r.p // on failure retry 4 bytes further
                            runCatching { Descriptor.readVersioned(r) }.getOrElse {
                                r.p = mark + 4; runCatching { Descriptor.readVersioned(r) }.getOrNull()
                            }
                        }
                        "tmln" -> if (layer.timeline == null) layer.timeline = run {
                            val mark = r.p // on failure retry 4 bytes further
                            runCatching { Descriptor.readVersioned(r) }.getOrElse {
                                r.p = mark + 4; runCatching { Descriptor.readVersioned(r) }.getOrNull()
                            }
                        }
                    }
                    // Seeking by entryLen keeps the entry loop aligned even when a descriptor read
                    // stopped short or overran.
                    r.p = entryStart + entryLen // continue at the next entry regardless of parse result
                }
            }
            key == "SoLd" || key == "SoLE" -> {
                r.str4() // type
                r.i32() // version
                layer.smartObject = SmartObjectInfo(Descriptor.readVersioned(r))
            }
            key == "TySh" -> {
                r.u16() // version
                // Six doubles hold the text transform.
                val t = DoubleArray(6) { r.f64() }
                r.u16() // descriptor version
                val desc = Descriptor.readVersioned(r)
                // warp descriptor is optional
                val warp = runCatching { r.u16(); Descriptor.readVersioned(r) }.getOrNull()
                // The text falls back to an empty string when the descriptor has no "Txt " entry
                // or that entry is not a String.
                layer.text = TextInfo(t, desc["Txt "] as? String ?: "", desc, warp)
            }
        }
    }

    // ---- Global tagged blocks after layer info.
    private fun parseGlobalInfo(f: PsdFile, r: Bin, end: Int) {
        // skip up to 4 padding bytes until '8BIM'/'8B64'
        while (r.p + 12 <= end) {
            // Up to 4 bytes are skipped to reach a signature, so 2 padding bytes before 8BIM are
            // stepped over.
            var tries = 0
            while (tries < 4 && r.p + 4 <= end &&
                r.peek4().let { it != "8BIM" && it != "8B64" }) { r.p++; tries++ }
            if (r.p + 12 > end) break
            val sig = r.str4()
            if (sig != "8BIM" && sig != "8B64") break
            val key = r.str4()
            val len = if (f.isPsb && key in LONG_KEYS_PSB) r.i64().toInt() else r.i32()
            // A negative length, or one that runs past end, stops the scan instead of recording a
            // bad range.
            if (len < 0 || r.p + len > end) break
            f.globalInfo[key] = intArrayOf(r.p, len)
            r.p += len // skip key payload
        }
    }

    // ---- Group tree from lsct markers.
    fun buildTree(layers: List<Layer>): GroupNode {
        // Records run bottom to top, so an END marker comes before its children. It pushes a new
        // list, and an OPEN or CLOSED record pops that list as its children. For example, [END, A,
        // B, G(open)] becomes root [G[A, B]].
        val stack = mutableListOf(mutableListOf<Node>())
        for (layer in layers) when (layer.section) {
            SectionType.END -> stack.add(mutableListOf())
            SectionType.OPEN, SectionType.CLOSED -> {
                // An OPEN or CLOSED record with no pending END gets an empty child list.
                val c = if (stack.size > 1) stack.removeAt(stack.size - 1) else mutableListOf()
                stack.last() += GroupNode(layer, c)
            }
            else -> stack.last() += LayerNode(layer)
        }
        // Lists left open by unmatched END markers are flattened into their parent instead of
        // being dropped.
        while (stack.size > 1) stack.last().addAll(stack.removeAt(stack.size - 1))
        return GroupNode(null, stack[0]) // root
    }

    // ---- Canvas-sized channel image decoding.
    /** Decode one channel to width*height bytes (unpacking RLE rows into the
     *  canvas-sized plane). null when the channel is absent. */
    fun decodeChannel(f: PsdFile, ch: ChannelInfo, w: Int, h: Int): ByteArray? {
        // A channel shorter than 2 bytes cannot even hold its compression word, so it is treated
        // as absent.
        if (w <= 0 || h <= 0 || ch.offset < 0 || ch.length < 2) return null
        val r = Bin(f.data, ch.offset)
        val comp = r.u16()
        // dataEnd bounds both the RLE table check and the Inflater input to this channel's own
        // bytes.
        return decodePlane(f, r, comp, w, h, ch.offset + ch.length.toInt())
    }

    /** Decode one channel for a rect only: returns (x1-x0)*(y1-y0)
     *  bytes covering [x0,x1)×[y0,y1). For RLE and zip, the rows before y0
     *  are still read to advance the stream, but not copied into the result.
     *  null when absent. Rect must be within the canvas. */
    fun decodeChannelRect(
        f: PsdFile, ch: ChannelInfo,
        w: Int, h: Int, x0: Int, y0: Int, x1: Int, y1: Int,
    ): ByteArray? {
        if (w <= 0 || h <= 0 || ch.offset < 0 || ch.length < 2) return null
        if (x1 <= x0 || y1 <= y0) return null
        val rw = x1 - x0
        val out = ByteArray(planeSize(rw, y1 - y0))
        val r = Bin(f.data, ch.offset)
        val comp = r.u16()
        val dataEnd = ch.offset + ch.length.toInt()
        // One full-width scratch row, reused for every row in the RLE and zip paths.
        val row = ByteArray(w) // full canvas row as RLE/zip/delta scratch
        when (comp) {
            0 -> { // raw: rows are addressable directly
                for (y in y0 until y1) {
                    // For raw data, row y's column x0 sits at r.p + y*w + x0: with w=100, y=2 and
                    // x0=10, that is r.p+210. Rows past the end of the data stay zero.
                    val s = r.p + y * w + x0
                    if (s + rw <= f.data.size) System.arraycopy(f.data, s, out, (y - y0) * rw, rw)
                }
            }
            1 -> { // RLE: scan ALL row lengths (stream offsets), unpack rows, copy the rect
                checkCountTable(f, h.toLong(), r.p, dataEnd)
                // All h counts are read, because the byte offset of any row depends on the lengths
                // of every row before it.
                val counts = IntArray(h) { if (f.isPsb) r.i32() else r.u16() }
                var src = r.p
                for (y in 0 until y1) {
                    if (y >= y0) {
                        unpackBits(f.data, src, counts[y], row, 0, w)
                        System.arraycopy(row, x0, out, (y - y0) * rw, rw)
                    }
                    src += counts[y] // prefix rows still advance the stream
                }
            }
            2, 3 -> { // zip: inflate row by row from the start, no full plane buffer
                // Zip streams cannot be entered mid-stream, so inflation always starts from the
                // first row.
                val inf = Inflater().apply { setInput(f.data, r.p, dataEnd - r.p) }
                try {
                    for (y in 0 until y1) {
                        var n = 0
                        // Each row takes up to w bytes, and the loop stops early once the stream
                        // is finished or stalls for input or a dictionary.
                        while (n < w && !inf.finished()) {
                            val k = inf.inflate(row, n, w - n)
                            if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break
                            n += k
                        }
                        if (y >= y0) {
                            // The delta is prefix-summed mod 256 within the row: [5, 3, 250]
                            // becomes [5, 8, 2].
                            if (comp == 3) for (x in 1 until w) row[x] = (row[x] + row[x - 1]).toByte()
                            System.arraycopy(row, x0, out, (y - y0) * rw, rw)
                        }
                    }
                } finally { inf.end() }
            }
            else -> throw PsdException("unknown compression $comp")
        }
        return out
    }

    /** Byte size of a w×h plane; fails when it does not fit in an array. */
    private fun planeSize(w: Int, h: Int): Int {
        val n = w.toLong() * h
        // 50000×50000 is 2.5 billion bytes, which exceeds Int.MAX_VALUE and throws.
        if (w < 0 || h < 0 || n > Int.MAX_VALUE) throw PsdException("image too large (${w}x$h)")
        return n.toInt()
    }

    /** Fails when [rows] RLE row lengths cannot fit between [at] and [end]. */
    private fun checkCountTable(f: PsdFile, rows: Long, at: Int, end: Int) {
        // Each row count takes 4 bytes in PSB and 2 in PSD.
        val need = rows * (if (f.isPsb) 4 else 2)
        // The available space is capped by both the channel end and the array size.
        if (rows < 0 || need > minOf(end, f.data.size).toLong() - at)
            throw PsdException("RLE row table exceeds data")
    }

    private fun decodePlane(f: PsdFile, r: Bin, comp: Int, w: Int, h: Int, dataEnd: Int): ByteArray {
        val size = planeSize(w, h)
        val out = ByteArray(size)
        when (comp) {
            // A truncated raw plane copies what exists and leaves the rest zero.
            0 -> System.arraycopy(f.data, r.p, out, 0, minOf(size, f.data.size - r.p)) // raw
            1 -> { // RLE
                checkCountTable(f, h.toLong(), r.p, dataEnd)
                val counts = IntArray(h) { if (f.isPsb) r.i32() else r.u16() } // 16b PSD, 32b PSB
                var src = r.p
                for (y in 0 until h) {
                    unpackBits(f.data, src, counts[y], out, y * w, w)
                    src += counts[y]
                }
            }
            2, 3 -> { // ZIP / ZIP+prediction
                val inf = Inflater().apply { setInput(f.data, r.p, dataEnd - r.p) }
                // A single inflate call fills as much of the plane as the stream yields.
                try { inf.inflate(out) } finally { inf.end() } // truncated data leaves the rest zero
                if (comp == 3) for (y in 0 until h) { // horizontal delta decode (8-bit)
                    val o = y * w
                    // Each row is delta-decoded independently, starting from its second byte.
                    for (x in 1 until w) out[o + x] = (out[o + x] + out[o + x - 1]).toByte()
                }
            }
            else -> throw PsdException("unknown compression $comp")
        }
        return out
    }

    /** PackBits decode of one row, bounds-limited to [len] source bytes and
     *  [n] destination bytes (truncated rows decode the available prefix). */
    fun unpackBits(src: ByteArray, start: Int, len: Int, dst: ByteArray, dstStart: Int, n: Int) {
        var pos = start; var d = dstStart
        // A row that runs past the end of a truncated file stops where the data does.
        val end = minOf(start + len, src.size); val dEnd = dstStart + n
        while (pos < end && d < dEnd) {
            // As a signed byte, 0..127 means copy the next c+1 bytes literally, -1..-127 means
            // repeat the next byte 1-c times, and -128 is skipped.
            val c = src[pos++].toInt()
            when {
                c >= 0 -> { // literal run
                    // With c=2, three bytes are copied. pos still advances by c+1 when the copy
                    // was clipped, which ends the loop.
                    val cnt = minOf(c + 1, dEnd - d, end - pos)
                    System.arraycopy(src, pos, dst, d, cnt)
                    pos += c + 1; d += cnt
                }
                c != -128 -> { // repeated byte
                    if (pos >= end) break
                    // With c=-3, the byte is written 4 times, clipped to the remaining
                    // destination.
                    val cnt = minOf(1 - c, dEnd - d)
                    val v = src[pos++]
                    Arrays.fill(dst, d, d + cnt, v)
                    d += cnt
                }
                // c == -128: no-op
            }
        }
    }

    // ---- Composite (merged) image: raw or RLE.
    /** Returns null when there is no image data or its compression is not raw/RLE. */
    fun decodeComposite(f: PsdFile): Array<ByteArray>? {
        // A negative offset or fewer than 2 bytes left means there is no composite.
        if (f.imageDataOffset < 0 || f.imageDataOffset + 2 > f.data.size) return null
        val r = Bin(f.data, f.imageDataOffset)
        val comp = r.u16()
        val w = f.width; val h = f.height; val n = f.channels
        val size = planeSize(w, h)
        return when (comp) {
            0 -> {
                // Raw planes are stored back to back, one per channel; the product is taken as
                // Long so the bound check cannot overflow.
                if (r.p + n.toLong() * size > f.data.size) return null
                Array(n) { i ->
                    f.data.copyOfRange(r.p + i * size, r.p + (i + 1) * size)
                }
            }
            1 -> {
                // The RLE count table covers every row of every channel before any data; with h=2
                // and n=3, channel 1 row 0 is count index 2.
                val rows = h.toLong() * n
                if (rows * (if (f.isPsb) 4 else 2) > f.data.size.toLong() - r.p) return null
                val counts = IntArray(rows.toInt()) { if (f.isPsb) r.i32() else r.u16() }
                var src = r.p
                // Channels are decoded in order, and src keeps running across channel boundaries
                // because their data is contiguous.
                Array(n) { i ->
                    val out = ByteArray(size)
                    for (y in 0 until h) {
                        unpackBits(f.data, src, counts[i * h + y], out, y * w, w)
                        src += counts[i * h + y]
                    }
                    out
                }
            }
            // other compressions are not decoded
            else -> null
        }
    }

    /**
     * Naive scan for the first match starting within [from, to - pat.size]; returns -1 when none
     * is found.
     */
    private fun indexOf(a: ByteArray, pat: ByteArray, from: Int, to: Int): Int {
        var i = from
        while (i <= to - pat.size) {
            var ok = true
            for (j in pat.indices) if (a[i + j] != pat[j]) { ok = false; break }
            if (ok) return i
            i++
        }
        return -1
    }
}

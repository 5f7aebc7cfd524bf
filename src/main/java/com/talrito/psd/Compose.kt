/*
 * Composites one unpremultiplied source pixel in place into a premultiplied RGBA float array,
 * optionally through a blend function, and hashes pixel positions into noise values.
 */
package com.talrito.psd

/**
 * 合成公共方法：单像素混合、Atop 合成、确定性噪声。
 */
object Compose {

    /**
     * 在画布数据 d（RGBA 预乘）偏移 o 处原位叠加一个非预乘源像素 (sr,sg,sb) 与不透明度 sa。
     *  - blend!=null：按 B(Cb,Cs) 混合颜色后 over
     *  - blend==null：普通 over。atop 时只画在已有目标之上，目标 alpha 不变
     */
    fun blendPixel(
        d: FloatArray, o: Int,
        sr: Float, sg: Float, sb: Float, sa: Float,
        blend: ((Float, Float) -> Float)?, atop: Boolean,
    ) {
        val ab = d[o + 3]
        // An empty target takes the source premultiplied by sa, since there is no backdrop colour
        // to blend with or divide by.
        if (ab <= 0f) {
            if (atop) return                                // 没有目标像素则不画
            d[o] = sr * sa; d[o + 1] = sg * sa; d[o + 2] = sb * sa; d[o + 3] = sa
            return
        }
        var mr = sr; var mg = sg; var mb = sb
        if (blend != null) {
            // Dividing by ab, which is positive here, recovers the unpremultiplied backdrop that
            // the blend function expects.
            val cr = d[o] / ab; val cg = d[o + 1] / ab; val cb = d[o + 2] / ab
            // 按目标 alpha 在源色与混合结果之间插值
            mr = (1f - ab) * sr + ab * blend(cr, sr)
            mg = (1f - ab) * sg + ab * blend(cg, sg)
            mb = (1f - ab) * sb + ab * blend(cb, sb)
        }
        if (!atop) {
            d[o] = sa * mr + (1f - sa) * d[o]; d[o + 1] = sa * mg + (1f - sa) * d[o + 1]
            d[o + 2] = sa * mb + (1f - sa) * d[o + 2]; d[o + 3] = sa + (1f - sa) * ab
        } else {
            // Atop scales the source by the target alpha and leaves d[o + 3] unchanged, so
            // coverage never grows.
            d[o] = sa * ab * mr + (1f - sa) * d[o]; d[o + 1] = sa * ab * mg + (1f - sa) * d[o + 1]
            d[o + 2] = sa * ab * mb + (1f - sa) * d[o + 2]
        }
    }

    /** 确定性噪声：像素位置哈希 → [0,1) */
    fun noise(x: Int, y: Int): Float {
        // Int multiplications wrap on overflow; the low 24 bits divided by 2^24 give a value in
        // [0, 1).
        var n = x * 374761393 + y * 668265263
        n = (n xor (n ushr 13)) * 1274126177
        n = n xor (n ushr 16)
        return (n and 0xFFFFFF) / 16777216f
    }
}

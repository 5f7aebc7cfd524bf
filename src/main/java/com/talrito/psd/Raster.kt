package com.talrito.psd

/** 工作缓冲：每像素 4 个 float，范围 [x0,y0, x0+w, y0+h)。 */
class Raster(val x0: Int, val y0: Int, val w: Int, val h: Int, val px: FloatArray = FloatArray(w * h * 4))

package com.talrito.psd

/** 把 [com.talrito.psd.TextLayoutResult] 栅格化成带 per-pixel 覆盖的完整图层。 */
interface TextRaster { fun render(l: Layer, r: TextLayoutResult): Layer }

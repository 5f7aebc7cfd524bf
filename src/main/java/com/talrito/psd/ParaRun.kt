package com.talrito.psd

/** 一段样式（按字符区间）。 */
class ParaRun(val start: Int, val end: Int, val style: ParaStyle)

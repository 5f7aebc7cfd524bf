package com.talrito.psd

/** UTF-16 区间 [start, end) 及其文字样式 */
class StyleRun(val start: Int, val end: Int, val style: TextStyle)

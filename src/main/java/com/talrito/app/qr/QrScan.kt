package com.talrito.app.qr

/** 解码结果：texts 为解出的文本；unsupportedBinary 表示含二进制内容。 */
class QrScan(
    val texts: List<String>,
    val unsupportedBinary: Boolean,
)

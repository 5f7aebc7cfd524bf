package com.talrito.app.qr

/** 内容超出二维码容量时抛出。 */
class QrTooLong : Exception("二维码内容过长")

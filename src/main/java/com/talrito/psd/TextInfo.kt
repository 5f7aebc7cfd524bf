/*
 * Holds text layer data; getters return engine bytes and warp style, or null.
 */
package com.talrito.psd

class TextInfo(val transform: DoubleArray, val text: String, val textDescriptor: Descriptor, val warp: Descriptor?) {
    val engineData: ByteArray? get() = textDescriptor["EngineData"] as? ByteArray
    val warpStyle: String? get() = warp?.get("warpStyle") as? String
}

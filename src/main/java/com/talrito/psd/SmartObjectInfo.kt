/*
 * Reads smart-object fields from a Descriptor through getters, so each access re-reads the
 * descriptor. Missing size values become 0.0, and transform lists keep only numeric entries. warp
 * uses quiltWarp only when its warpStyle is set and not warpNone, and otherwise falls back to the
 * warp entry.
 */
package com.talrito.psd

class SmartObjectInfo(val descriptor: Descriptor) {
    val uniqueId: String? get() = descriptor["Idnt"] as? String
    val width: Double get() { val s = obj(descriptor, "Sz  "); return if (s != null) num(s, "Wdth") ?: 0.0 else 0.0 }
    val height: Double get() { val s = obj(descriptor, "Sz  "); return if (s != null) num(s, "Hght") ?: 0.0 else 0.0 }
    val transform: DoubleArray? get() = (descriptor["Trnf"] as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() }?.toDoubleArray()
    val nonAffine: DoubleArray? get() = (descriptor["nonAffineTransform"] as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() }?.toDoubleArray()
    val warp: Map<String, Any?>? get() = obj(descriptor, "quiltWarp")?.let { q -> if (q["warpStyle"] != null && q["warpStyle"] != "warpNone") q else null } ?: obj(descriptor, "warp")
}

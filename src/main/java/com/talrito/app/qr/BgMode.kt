/*
 * Background choices (white, transparent, color), each carrying a Chinese title string.
 */
package com.talrito.app.qr

enum class BgMode(val title: String) { WHITE("白色"), TRANSPARENT("透明"), COLOR("背景色") }

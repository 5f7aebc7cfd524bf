package com.talrito.psd

/** Wrapper distinguishing a PostScript name (/Foo) from a bareword. */
data class EngName(val v: String) { override fun toString() = "/$v" }

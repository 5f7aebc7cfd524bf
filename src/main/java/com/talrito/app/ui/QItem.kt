/*
 * Tracks one queued file's progress: state and msg are Compose state, so the UI redraws when they
 * change, while out is a plain field.
 */
package com.talrito.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** 处理队列里的一张图 */
internal class QItem(val file: File) {
    val name: String = file.name
    var state by mutableStateOf(QState.WAIT)
    var msg: String? by mutableStateOf(null)
    var out: File? = null
}

/*
 * Turns a visibility switch into a (Boolean) -> Unit callback that routes the change through
 * applyEdit, sharing the session, busy, status, retry and preview state.
 */
package com.talrito.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.talrito.psd.Layer

import kotlinx.coroutines.CoroutineScope

/** 显隐开关（切图层可见性） */
internal class LayerVisibilityToggle(
    private val ly: Layer, private val scope: CoroutineScope, private val session: MutableState<PsdTextSession?>,
    private val busy: MutableState<Boolean>, private val status: MutableState<String?>,
    private val retry: MutableState<(() -> Unit)?>, private val bitmap: MutableState<Bitmap?>,
    private val preview: MutableState<ImageBitmap?>, private val version: MutableIntState
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // The label follows the new value: true gives "显示图层" and false gives "隐藏图层"; the edit
        // calls setVisible with that same value.
        applyEdit(scope, session, busy, status, retry, bitmap, preview, version,
            if (v) "显示图层" else "隐藏图层") { it.setVisible(ly, v) }
    }
}

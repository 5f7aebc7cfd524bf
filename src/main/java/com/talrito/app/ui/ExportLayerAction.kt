/*
 * Wraps exporting one layer as a no-argument callback, so a click handler can pass the captured
 * layer, scope and UI state straight to exportLayer.
 */
package com.talrito.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talrito.psd.Layer

import kotlinx.coroutines.CoroutineScope

/** "导出"（导出该图层） */
internal class ExportLayerAction(
    private val ly: Layer, private val scope: CoroutineScope, private val session: MutableState<PsdTextSession?>,
    private val busy: MutableState<Boolean>, private val status: MutableState<String?>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() { exportLayer(scope, session, busy, status, ctx, ly) }
}

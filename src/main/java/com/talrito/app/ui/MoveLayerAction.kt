package com.talrito.app.ui

import androidx.compose.runtime.MutableState

import com.talrito.psd.Layer

/** "移动"（设为当前移动的图层） */
private class MoveLayerAction(private val ly: Layer, private val moving: MutableState<Layer?>) : () -> Unit {
    /**
     * Calls setMovingLayer directly, not through applyEdit.
     */
    override fun invoke() { setMovingLayer(moving, ly) }
}

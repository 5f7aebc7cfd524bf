package com.talrito.app.ui

import androidx.compose.runtime.MutableState

import com.talrito.psd.Layer

/** "移动"（设为当前移动的图层） */
internal class MoveLayerAction(private val ly: Layer, private val moving: MutableState<Layer?>) : () -> Unit {
    /**
     * Sets the moving layer directly, not through applyEdit.
     */
    override fun invoke() { moving.value = ly }
}

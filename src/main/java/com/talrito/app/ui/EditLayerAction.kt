/*
 * A click callback that only stores its layer reference as the layer currently being edited.
 */
package com.talrito.app.ui

import androidx.compose.runtime.MutableState

// 列表里点“编辑”：标记该层为正在编辑的层
internal class EditLayerAction(private val ref: LayerRef, private val editingState: MutableState<LayerRef?>) : () -> Unit {
    override fun invoke() { editingState.value = ref }
}

/*
 * A click callback that copies the layer's current fit from the session into swapFitState, then
 * marks that layer as the one being swapped.
 */
package com.talrito.app.ui

import androidx.compose.runtime.MutableState
import com.talrito.psd.Fit

// 图层列表里点“替换”：记下该层的适配方式，并标记正在替换的层
internal class SwapLayerAction(private val session: PsdTextSession, private val ref: LayerRef,
                               private val swapFitState: MutableState<Fit?>,
                               private val swappingState: MutableState<LayerRef?>) : () -> Unit {
    override fun invoke() {
        // The fit is read at click time, so it reflects the session at that moment.
        swapFitState.value = session.fitOf(ref)
        swappingState.value = ref
    }
}

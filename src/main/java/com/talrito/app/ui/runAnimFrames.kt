/*
 * Renders preview frames 0 until previewMax at size 320, appending each to the observable list on
 * the main dispatcher.
 */
package com.talrito.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 生成预览帧：导出中时每 200 ms 等待一次。 */
internal suspend fun runAnimFrames(
    previewMax: Int, anim: PsdTextSession.Anim, exporting: MutableState<String?>,
    frames: SnapshotStateList<ImageBitmap>
) {
    for (k in 0 until previewMax) {
        // Polls every 200 ms; any non-null exporting label holds preview rendering until it
        // becomes null again.
        while (exporting.value != null) delay(200)
        val b = toBitmap(anim.render(k), 320).asImageBitmap()
        withContext(Dispatchers.Main) { frames += b }
    }
}

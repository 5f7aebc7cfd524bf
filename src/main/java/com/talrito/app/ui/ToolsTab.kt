/*
 * Renders a row of tool buttons over a content area, and one saved integer index decides both
 * which button looks selected and which screen fills the area below. Tapping a button writes that
 * index, and recomposition then swaps the screen.
 */
package com.talrito.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talrito.app.qr.QrBeautifyScreen

/** 工具页：在 PSD 改字/换图 与 解码美化码 两个工具间切换（见 PsdTextScreen / qr 包） */
@Composable
fun ToolsTab() {
    val ctx = LocalContext.current
    // Starts at 0, the first tool; rememberSaveable keeps the choice across configuration changes
    // such as rotation.
    var tool by rememberSaveable { mutableIntStateOf(0) }
    val names = listOf("PSD 改字/换图", "解码美化码")
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selected entry is a filled Button whose click does nothing, while the others are
            // outlined and set the index, so tapping the second sets tool to 1.
            names.forEachIndexed { i, s ->
                if (i == tool) Button(onClick = {}) { Text(s) }
                else OutlinedButton(onClick = { tool = i }) { Text(s) }
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Any value other than 0 reaches the else branch, whose callback saves a bitmap
            // through the context read at the top.
            when (tool) {
                0 -> PsdTextScreen()
                else -> QrBeautifyScreen(onSaveBitmap = { bmp, name -> saveToGallery(ctx, bmp, name) })
            }
        }
    }
}

/*
 * Builds the export dialogs in Compose. The settings dialog keeps a working copy of the user's
 * choices for format, JPEG quality and output size. From that copy it shows the output dimensions,
 * an estimated file size and the extra memory the export needs, and it blocks confirmation when
 * that memory is not available. The progress dialog is driven entirely by the controller's
 * progress value and can only be closed through its cancel button. rememberExportController binds
 * one ExportController to a coroutine scope owned by the calling composition.
 */
package com.talrito.app.export

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The scope is cancelled when the caller leaves composition, so any work the controller launches
 * on it stops then too.
 */
@Composable
fun rememberExportController(): ExportController {
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // remember without keys keeps the same controller across recompositions.
    return remember { ExportController(scope) }
}

/**
 * 导出设置弹窗。内存不足时确认按钮禁用。
 * 大小估算在后台线程调用 [Exporter.estimateFileBytes]，失败或无源图时回退 [ExportPlan.estimateFileBytes]。
 */
@Composable
fun ExportSettingsDialog(
    width: Int,
    height: Int,
    initial: ExportSettings,
    onDismiss: () -> Unit,
    onConfirm: (ExportSettings) -> Unit,
    source: Bitmap? = null
) {
    // Seeded from initial only once; later changes to initial are ignored because remember has no
    // keys.
    var settings by remember { mutableStateOf(initial) }
    // Available memory is sampled once, when the dialog is first composed, and is not refreshed as
    // the size changes.
    val avail = remember { Exporter.availableBytes() }
    // These values are recomputed from the current settings on every recomposition; ok drives both
    // the warning text and the confirm button's enabled state.
    val (ow, oh) = ExportPlan.outputSize(width, height, settings.size)
    val extra = ExportPlan.extraBytes(width, height, settings)
    val ok = ExportPlan.fits(extra, avail)
    // 估算文件大小：参数变化立刻重算（先清空，显示估算中），无源图回退启发式
    val est by produceState<Long?>(initialValue = null, source, settings) { withContext(Dispatchers.Main.immediate) {
        // produceState restarts whenever source or settings change and cancels the previous run,
        // so clearing to null first makes the text show the estimating placeholder.
        value = null
        if (source == null) {
            value = ExportPlan.estimateFileBytes(width, height, settings)
        } else {
            // A new change within 150 ms cancels this delay, so a dragged slider only triggers an
            // estimate for where it stops.
            delay(150) // 快速滑块去抖
            // The bitmap-based estimate runs off the main thread; if it throws or returns null,
            // the heuristic from the width, height and settings is used instead.
            value = withContext(Dispatchers.Default) {
                runCatching { Exporter.estimateFileBytes(source, settings) }.getOrNull()
            } ?: ExportPlan.estimateFileBytes(width, height, settings)
        }
    } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出设置") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("格式", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ExportFormat.entries.forEach { f ->
                        if (f == settings.format) {
                            // The selected entry renders as a filled button whose click does
                            // nothing; only the other entries change the settings.
                            Button(onClick = { }) { Text(f.title) }
                        } else {
                            OutlinedButton(onClick = { settings = settings.copy(format = f) }) {
                                Text(f.title)
                            }
                        }
                    }
                }

                // The quality slider appears only for JPEG; the float is rounded to an integer
                // between 60 and 100, so for example 87.6 becomes 88.
                if (settings.format == ExportFormat.JPEG) {
                    Text("质量 ${settings.quality}", style = MaterialTheme.typography.titleSmall)
                    Slider(
                        value = settings.quality.toFloat(),
                        onValueChange = { settings = settings.copy(quality = it.roundToInt()) },
                        valueRange = 60f..100f
                    )
                    Text(
                        "JPEG 不支持透明，透明部分会填成白色",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        "PNG 无损、保留透明，文件较大",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Text("尺寸", style = MaterialTheme.typography.titleSmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    ExportSize.entries.forEach { s ->
                        if (s == settings.size) {
                            Button(onClick = { }) { Text(s.title) }
                        } else {
                            OutlinedButton(onClick = { settings = settings.copy(size = s) }) {
                                Text(s.title)
                            }
                        }
                    }
                }

                // Falls back to the placeholder while the estimate is still null.
                val sizeText = est?.let { ExportPlan.humanBytes(it) } ?: "…（估算中）"
                Text(
                    "输出 $ow×$oh，预计约 $sizeText，导出时另需内存约 ${ExportPlan.humanBytes(extra)}",
                    style = MaterialTheme.typography.bodySmall
                )
                // The warning appears exactly when confirm is disabled, because both depend on the
                // same ok value.
                if (!ok) {
                    Text(
                        "当前可用内存只有 ${ExportPlan.humanBytes(avail)}，请选更小的尺寸",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(settings) }, enabled = ok) { Text("导出") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/** 导出进度弹窗（按阶段显示），可取消。 */
@Composable
fun ExportProgressDialog(controller: ExportController) {
    // The dialog is shown only while progress is non-null; otherwise nothing is drawn.
    val p = controller.progress ?: return
    // The empty dismiss handler keeps back presses and outside taps from closing it, so the cancel
    // button is the only way out.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("处理中") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The fraction is scaled and rounded, so for example 0.456 becomes 45.6, shown as
                // 46%.
                Text(
                    "${p.stage.title} ${(p.fraction * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodyMedium
                )
                LinearProgressIndicator(
                    progress = { p.fraction },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = { },
        dismissButton = { TextButton(onClick = { controller.cancel() }) { Text("取消") } }
    )
}

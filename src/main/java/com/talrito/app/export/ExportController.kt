/*
 * Runs at most one export at a time on the given scope, exposing progress and settings as Compose
 * state and sending one user-facing message to onResult when the job ends. progress is set before
 * the launch and cleared when the job body finishes, and running reads it.
 */
package com.talrito.app.export

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 导出进度 + 单任务控制：同一时间只跑一个导出，UI 观察 progress（非空即导出中），可取消。
 */
class ExportController(private val scope: CoroutineScope) {
    private var job: Job? = null

    var progress by mutableStateOf<ExportProgress?>(null)
        private set

    // 导出用的设置快照
    var settings by mutableStateOf(ExportSettings())

    val running: Boolean get() = progress != null

    fun start(
        ctx: Context,
        b: Bitmap,
        baseName: String,
        s: ExportSettings,
        onResult: (String) -> Unit,
    ) {
        // A second start while a job is active is ignored, including its settings and callback.
        if (job?.isActive == true) return
        settings = s
        progress = ExportProgress(ExportStage.PREPARE, 0f)
        job = scope.launch {
            val t0 = System.nanoTime()
            val msg = try {
                val r = Exporter.exportToGallery(ctx.applicationContext, b, baseName, s) { p ->
                    // 同阶段进度变化不足 1% 不刷新
                    val old = progress
                    // Example: within the same stage, 0.42 to 0.425 is dropped and 0.43 is shown;
                    // a stage change always updates.
                    if (old == null || old.stage != p.stage || abs(old.fraction - p.fraction) >= 0.01f) {
                        progress = p
                    }
                }
                "已保存到$r，用时 ${(System.nanoTime() - t0) / 1_000_000} ms"
            } catch (e: CancellationException) {
                // Once DONE is reported the picture is already in the gallery; a later cancel
                // does not undo it.
                if (progress?.stage == ExportStage.DONE) "已保存到相册" else "已取消导出，没有写入相册"
            } catch (e: ExportTooLarge) {
                "内存不够：${e.message}"
            } catch (e: Throwable) {
                "保存失败：${e.message ?: e}"
            }
            // Progress is cleared before onResult, so the callback already sees running as false.
            progress = null
            onResult(msg)
        }
    }

    fun cancel() {
        job?.cancel()
    }
}

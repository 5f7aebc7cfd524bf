/*
 * Imports picked URIs into the queue. A zip has its PSDs extracted into inDir, a file with a PSD
 * name is copied there under a sanitized unique name, and any other file only bumps the skipped
 * count. File work runs on the IO dispatcher, while progress text and the items list are updated
 * between URIs. Cancellation ends the loop quietly, and any other error becomes a note. Progress
 * and job are always cleared before the summary goes to info.
 */
package com.talrito.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talrito.app.export.ZipPack
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 批量改字“队列”用的导入：zip 里的 PSD 解到 [inDir]，单个 PSD 复制进 [inDir]，逐个建 QItem 加进 [items]，
 * 结束后清掉进度和任务，把导入结果写进 [info]。
 */
internal suspend fun importQueueUris(
    uris: List<Uri>, ctx: Context,
    progress: MutableState<String?>,
    inDir: File,
    items: SnapshotStateList<QItem>,
    job: MutableState<Job?>,
    info: MutableState<String?>,
) {
    var added = 0
    var skipped = 0
    val notes = ArrayList<String>()
    try {
        uris.forEachIndexed { i, u ->
            val n = displayName(ctx, u)
            progress.value = "导入 ${i+1}/${uris.size}：$n"
            // The block returns the files to enqueue for this URI, and it mutates skipped and
            // notes along the way.
            val got = withContext(Dispatchers.IO) {
                if (n.lowercase().endsWith(".zip")) {
                    // 拆 zip 里的 psd
                    val r = ZipPack.extractPsds({ ctx.contentResolver.openInputStream(u) ?: error("无法读取 $n") }, inDir)
                    skipped += r.skipped
                    r.note?.let { notes += "$n：$it" }
                    if (r.files.isEmpty())  notes += "$n 里没有 PSD"
                    r.files
                } else if (ZipPack.isPsdName(n)) {
                    val f = ZipPack.unique(inDir, ZipPack.safeName(n))
                    (ctx.contentResolver.openInputStream(u) ?: error("无法读取 $n")).use { inp ->
                        FileOutputStream(f).use { out -> inp.copyTo(out, 64 * 1024) }
                    }
                    listOf(f)
                } else { skipped++; emptyList() }
            }
            // Items are added only after the IO block returns, so a URI that throws mid-copy adds
            // nothing to the queue.
            got.forEach { items.add(QItem(it)) }
            added += got.size
        }
    } catch (ce: CancellationException) {
        // 取消不算导入失败，照常汇报已导入的
    }
    catch (t: Throwable) { notes += "导入失败：${explainError(t)}" }
    finally { progress.value = null; job.value = null }
    // For example, 3 PSDs added, 1 skipped and one note give "导入 3 个 PSD，跳过 1 个不是 PSD 的文件；<note>".
    info.value = buildString {
        append("导入 $added 个 PSD")
        if (skipped > 0) append("，跳过 $skipped 个不是 PSD 的文件")
        notes.forEach { append("；$it") }
    }
}

/*
 * Streams a session's tiled PNG into a temp file through a 64 KiB buffer and reports progress.
 */
package com.talrito.app.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Job

internal suspend fun kotlinx.coroutines.CoroutineScope.writeTiledFile(
    tmp: File, session: PsdTextSession, tileProgress: MutableState<Float>,
) = tmp.outputStream().buffered(65536).use { os ->
    val job = coroutineContext[Job]
    session.writeTiledPng(os) { f ->
        tileProgress.value = f
        // The callback returns true when there is no Job, and otherwise returns the Job's active
        // flag.
        job == null || job.isActive
    }
}

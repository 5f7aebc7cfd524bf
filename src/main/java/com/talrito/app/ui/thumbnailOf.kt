package com.talrito.app.ui

import android.graphics.Bitmap

import com.talrito.psd.Layer

/** 图层缩略图 */
internal suspend fun thumbnailOf(session: PsdTextSession, layer: Layer?): Bitmap? = layer?.let { session.thumb(it) }

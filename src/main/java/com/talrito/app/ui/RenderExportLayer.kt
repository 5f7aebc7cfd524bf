package com.talrito.app.ui

import android.graphics.Bitmap
import com.talrito.psd.Layer

/** 渲染单个图层用于导出 */
fun renderExportLayer(session: PsdTextSession, layer: Layer): Bitmap? = session.renderLayer(layer)

package com.talrito.app.ui

import android.content.Context
import java.io.File

/** 字体目录：应用自己的字体目录在前（导入的字体复制到这里），其后是系统字体目录 */
fun fontDirs(ctx: Context): List<File> = listOf(
    File(ctx.filesDir, "fonts").apply { mkdirs() },
    File("/system/fonts"), File("/product/fonts"), File("/system/font"),
)

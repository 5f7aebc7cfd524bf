package com.talrito.app.export

import android.graphics.Color

/** 导出格式：扩展名、MIME、显示名、是否保留透明。 */
enum class ExportFormat(val ext: String, val mime: String, val title: String, val alpha: Boolean) {
    PNG("png", "image/png", "PNG", true),
    JPEG("jpg", "image/jpeg", "JPEG", false),
}

/** 导出尺寸：长边上限（0 = 不缩放）。 */
enum class ExportSize(val title: String, val maxSide: Int) {
    ORIGINAL("原尺寸", 0),
    MAX_2048("长边 2048", 2048),
    MAX_1080("长边 1080", 1080),
}

/** 导出设置；JPEG 透明处铺 [jpegBackground]（默认白色）。 */
data class ExportSettings(
    val format: ExportFormat = ExportFormat.PNG,
    val quality: Int = 92,
    val size: ExportSize = ExportSize.ORIGINAL,
    val jpegBackground: Int = Color.WHITE,
)

enum class ExportStage(val title: String) {
    PREPARE("准备"), SCALE("缩放"), ENCODE("编码"), WRITE("写入相册"), DONE("完成")
}

/** 导出进度：阶段 + 总进度 0..1。 */
data class ExportProgress(val stage: ExportStage, val fraction: Float)

/** 预计内存不足，导出前抛出。 */
class ExportTooLarge(message: String) : Exception(message)

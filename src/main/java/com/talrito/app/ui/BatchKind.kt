/*
 * Lists four export formats, each with a title equal to its name.
 */
package com.talrito.app.ui

/** 导出格式。 */
enum class BatchKind(val title: String) {
    PNG("PNG"),
    JPEG("JPEG"),
    GIF("GIF"),
    MP4("MP4"),
}

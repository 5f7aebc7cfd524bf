/*
 * Queue item stages, each carrying a Chinese display title.
 */
package com.talrito.app.ui

internal enum class QState(val title: String) { WAIT("等待"), RUN("处理中"), DONE("完成"), FAIL("失败") }

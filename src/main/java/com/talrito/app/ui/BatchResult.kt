package com.talrito.app.ui

// ---------- 已导出 ----------

class BatchResult(val name: String, val file: String?, val error: String?, val note: String? = null)

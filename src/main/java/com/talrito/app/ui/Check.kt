package com.talrito.app.ui

// ---------- 预检 ----------

/** 预检结果：problems 和 warnings 两组提示。 */
class Check(val problems: List<String>, val warnings: List<String>) {
    /** 既没有问题也没有警告。 */
    val clean: Boolean get() = problems.isEmpty() && warnings.isEmpty()
}

package com.talrito.app.ui

/**
 * 一行的角色：每张图要么换成署名、要么换成数字、要么原样不动。
 */
internal enum class Role(val title: String) {
    SIGN("署名"),
    NUM("数字"),
    /**
     * Leaves the image unchanged, with neither signature nor number.
     */
    SKIP("不换"),
}

package com.talrito.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** 三个 Tab：贴纸机 ｜ 工具 ｜ 我的。 */
internal enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Entries follow declaration order, so reordering these lines reorders anything iterating
     * Tab.entries.
     */
    Sticker("贴纸机", Icons.Outlined.AutoAwesome),
    Tools("工具", Icons.Outlined.Build),
    Me("我的", Icons.Outlined.Person),
}
